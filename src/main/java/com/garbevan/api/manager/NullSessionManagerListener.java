/*
 * Session listener that drops session data, user keys and status notices. Every callback only
 * forwards onComplete to a delegate, if one was given.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;

import java.util.List;

public class NullSessionManagerListener extends NullManagerListener implements SessionManagerListener {

	public NullSessionManagerListener() {
		super(false);
	}
	/**
	 * As in the other null listeners, true sends failures and exceptions to the Garbevan listener.
	 */
	public NullSessionManagerListener(boolean _isUsingToGarbevanListener) {
		super(_isUsingToGarbevanListener);
	}
	public NullSessionManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onSessionCreated(String session, User user, Game game, List<Splash> splashes) {
		delegateOnComplete();
	}
	@Override
	public void onGeneratedUserKey(String encryptedUserKey) {
		delegateOnComplete();
	}

	@Override
	public void onSessionDeleteSuccess() {
		delegateOnComplete();
	}
	@Override
	public void onSessionVerifySuccess() {
		delegateOnComplete();
	}
	@Override
	public void onSessionTouchSuccess() {
		delegateOnComplete();
	}
	/**
	 * Update-needed and maintenance notices are treated as plain completion, so a delegate cannot
	 * tell them from success.
	 */
	@Override
	public void onSessionNeedUpdate() {
		delegateOnComplete();
	}
	@Override
	public void onServerMaintenance() {
		delegateOnComplete();
	}

}
