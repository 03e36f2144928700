/*
 * Sends a GET to /game/leaderboards and passes the raw response string to
 * onGameLeaderboardsSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * GET /game/leaderboards
 *
 */
public class GameLeaderboardsTask extends GarbevanTask<GameManagerListener> {


	public GameLeaderboardsTask (HTTPService http, GameManagerListener listener) {
		super(http, "/game/leaderboards", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) {
		mListener.onGameLeaderboardsSuccess(response);
	}


}
