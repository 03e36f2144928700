/*
 * Fetches /game/revision, turns the response's "revision" object into a map from section name to
 * integer, and passes the map to onGameRevisionSuccess. The map keys match the JSON keys one for
 * one.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRevisionTask extends GarbevanTask<GameManagerListener> {

	public GameRevisionTask(HTTPService httpService, GameManagerListener listener) {
		super(httpService, "/game/revision", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject json, String data){
	    ((GameManagerListener) mListener).onGameRevisionSuccess(parseJSONObject(json.optJSONObject("revision")));
	}

	/**
	 * Copies eleven integer fields in a fixed order. getInt throws on the first key that is
	 * missing or not numeric, and the catch keeps whatever was stored before that point. Example:
	 * a revision without "grades" yields a map holding only total, achievements, assets,
	 * categories and features.
	 */
	private HashMap<String, Integer> parseJSONObject(JSONObject jsonObject) {
	    HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        try {
            
            hashMap.put("total", jsonObject.getInt("total"));
            hashMap.put("achievements", jsonObject.getInt("achievements"));
            hashMap.put("assets", jsonObject.getInt("assets"));
            hashMap.put("categories", jsonObject.getInt("categories"));
            hashMap.put("features", jsonObject.getInt("features"));
            hashMap.put("grades", jsonObject.getInt("grades"));
            hashMap.put("items", jsonObject.getInt("items"));
            hashMap.put("leaderboards", jsonObject.getInt("leaderboards"));
            hashMap.put("lobbies", jsonObject.getInt("lobbies"));
            hashMap.put("merchandises", jsonObject.getInt("merchandises"));
            hashMap.put("versions", jsonObject.getInt("versions"));
         
        } catch (JSONException e) {
            // The exception is printed rather than rethrown, so the listener still receives a map,
            // which may be partial.
            e.printStackTrace();
        }
	    return hashMap;
	}
}
