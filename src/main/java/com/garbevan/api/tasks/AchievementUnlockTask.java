/*
 * Posts to /achievement/unlock through DedupTask's counter-and-verifier path, turns each entry of
 * the response's "achievements" array into an Achievement, and hands the list to the listener's
 * unlock-success callback.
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

public class AchievementUnlockTask extends DedupTask<AchievementManagerListener>{

    public AchievementUnlockTask(HTTPService httpService,AchievementManagerListener listener){
    	super(httpService, "/achievement/unlock", listener);
    }

    @Override
    public void onPostGarbevanExecute(JSONObject json, String jsonStr) throws JSONException {
		List<Achievement> list = getUnlockeds(json);
		mListener.onAchievementUnlockSuccess(list);
    }

    /**
     * An empty array yields an empty list; a missing key throws JSONException out of
     * onPostGarbevanExecute.
     */
    private List<Achievement> getUnlockeds(JSONObject data) throws JSONException {
		JSONArray jsons = data.getJSONArray("achievements");
		List<Achievement> unlockeds = new ArrayList<Achievement>();
		for (int i = 0; i < jsons.length(); i++) {
			unlockeds.add(new Achievement(jsons.getJSONObject(i)));
		}
		return unlockeds;
	}
}
