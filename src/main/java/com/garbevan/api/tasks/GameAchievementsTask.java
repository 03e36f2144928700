/*
 * Sends a GET to /game/achievements and passes the raw response string, not the parsed JSON, to
 * onGameAchievementsSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * GET /game/achievements
 *
 */
public class GameAchievementsTask extends GarbevanTask<GameManagerListener> {


	public GameAchievementsTask (HTTPService http, GameManagerListener listener) {
		super(http, "/game/achievements", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) {
		mListener.onGameAchievementsSuccess(response);
	}



}
