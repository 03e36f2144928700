/*
 * Calls /match/start, wraps the response's "match" object in a MatchModel and then a Match, and
 * passes the result to onMatchStartSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Match;
import com.garbevan.api.manager.MatchManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.MatchModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchStartTask extends GarbevanTask<MatchManagerListener> {

	public MatchStartTask(HTTPService http, MatchManagerListener listener) {
		super(http, "/match/start", listener, true);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject json, String data) throws JSONException {
		// Without a "match" object, getJSONObject throws JSONException and no start callback
		// fires.
		mListener.onMatchStartSuccess(new Match(new MatchModel(json.getJSONObject("match"))));
	}

}
