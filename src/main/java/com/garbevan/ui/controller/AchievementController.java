/*
 * Answers an achievement unlocks query from the dashboard. When the query names a user or a game,
 * it is handed to asyncRequest for the server path. Otherwise it replies at once with the locally
 * unlocked achievements, each as an object holding only its id, under the key "unlocks".
 */
package com.garbevan.ui.controller;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementController extends NativeController {

    public void unlocks() {
        try {
            Map<String, String> params = request.getParams();
            // if user or game in query, it's made for server request
            if (params.get("user") != null || params.get("game") != null) {
                asyncRequest("/achievement/unlocks");
                return;
            }
            // fetch local only unlocked achievements
            JSONArray array = new JSONArray();
            for (Achievement item : GarbevanController.getInstance().getUnlockedAchievements()) {
                JSONObject obj = new JSONObject();
                obj.put("id", item.getAchievementId());
                array.put(obj);
            }
            // With no local unlocks this still replies OK, with an empty array.
            request.setAsOkWithObject(array, "unlocks");
        }
        catch (JSONException e) {
            e.printStackTrace();
            request.setAsError("JSONException " + e.getMessage());
        }
    }

}
