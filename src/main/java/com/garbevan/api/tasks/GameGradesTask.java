/*
 * Sends a GET to /game/grades and forwards the raw response string to onGameGradesSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * GET /game/grades
 *
 */
public class GameGradesTask extends GarbevanTask<GameManagerListener> {


	public GameGradesTask (HTTPService httpService, GameManagerListener listener) {
		super(httpService, "/game/grades", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) {
		mListener.onGameGradesSuccess(response);
	}



}
