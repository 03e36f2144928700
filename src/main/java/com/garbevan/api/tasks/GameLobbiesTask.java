/*
 * Sends a GET to /game/lobbies and passes the raw response string to onGameLobbiesSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/** Get lobby from server
 * 
 * GET /game/lobbies
 * 
 */
public class GameLobbiesTask extends GarbevanTask<GameManagerListener> {

	public GameLobbiesTask(HTTPService httpService, GameManagerListener listener) {
		super(httpService, "/game/lobbies", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) {
		mListener.onGameLobbiesSuccess(response);
	}



}
