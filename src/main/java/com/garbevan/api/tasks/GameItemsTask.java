/*
 * Sends a GET to /game/items and forwards the raw response string to onGameItemsSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * GET /game/items
 *
 */
public class GameItemsTask extends GarbevanTask<GameManagerListener> {


	public GameItemsTask (HTTPService httpService, GameManagerListener listener) {
		super(httpService, "/game/items", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) {
		mListener.onGameItemsSuccess(response);
	}



}
