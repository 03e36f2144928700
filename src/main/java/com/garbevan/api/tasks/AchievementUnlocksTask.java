/*
 * Posts to /achievement/unlocks as a plain GarbevanTask, without the dedup counter. It builds an
 * Achievement for each object in the response's "unlocks" array and passes the resulting list to
 * onAchievementUnlocksSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Achievement;
import com.garbevan.api.manager.AchievementManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get achievement from server
 * 
 * request:
 * POST /achievement/unlocks
 * 
 * response:
 * an "unlocks" array of achievements, passed to the listener
 * 
 */

public class AchievementUnlocksTask extends GarbevanTask<AchievementManagerListener> {

	public AchievementUnlocksTask(HTTPService http, AchievementManagerListener listener) {
		super(http, "/achievement/unlocks", listener, true);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject json, String jsonStr) throws JSONException {
		List<Achievement> list = getUnlocks(json);
		mListener.onAchievementUnlocksSuccess(list);
	}
	
	/**
	 * The list keeps the server's order. An empty array gives an empty list, while a missing
	 * "unlocks" key throws JSONException.
	 */
	private List<Achievement> getUnlocks(JSONObject data) throws JSONException {
		JSONArray jsons = data.getJSONArray("unlocks");
		List<Achievement> unlocks = new ArrayList<Achievement>();
		for (int i = 0; i < jsons.length(); i++) {
			unlocks.add(new Achievement(jsons.getJSONObject(i)));
		}
		return unlocks;
	}

}
