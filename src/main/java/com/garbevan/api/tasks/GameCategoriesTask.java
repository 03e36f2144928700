/*
 * Sends a GET to /game/categories and passes the unparsed response text to
 * onGameCategoriesSuccess, leaving all parsing to the listener.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/** Get categories from server
 * 
 * GET /game/categories
 * 
 */

public class GameCategoriesTask extends GarbevanTask<GameManagerListener> {

	public GameCategoriesTask(HTTPService httpService, GameManagerListener listener) {
		super(httpService, "/game/categories", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) {
		mListener.onGameCategoriesSuccess(response);
	}


}
