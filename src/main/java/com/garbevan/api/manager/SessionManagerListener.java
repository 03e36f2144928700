/*
 * Callbacks for session request outcomes: a created session with owner, game and splashes, touch,
 * delete or verify success, maintenance, a required update, or a generated user key.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;

import java.util.List;

public interface SessionManagerListener extends ManagerListener {
	public void onSessionCreated(String session, User owner, Game game,
			List<Splash> splashes);
	public void onSessionTouchSuccess();
	public void onSessionDeleteSuccess();
	public void onSessionVerifySuccess();
	public void onServerMaintenance();
	public void onSessionNeedUpdate();
	public void onGeneratedUserKey(String userkey);
}
