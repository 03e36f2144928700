/*
 * Submits a score to /leaderboard/increment when isDelta is true, or to /leaderboard/post
 * otherwise, through DedupTask's three-argument constructor. It then reports the caller's
 * resulting Rank to onLeaderboardPostSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.ScoreModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardPostTask extends DedupTask<LeaderboardManagerListener> {

    public LeaderboardPostTask(HTTPService http, boolean isDelta, LeaderboardManagerListener listener) {
        super(http, isDelta ? "/leaderboard/increment" : "/leaderboard/post", listener);
    }

    @Override
    public void onPostGarbevanExecute(JSONObject json, String data) throws JSONException {
        Rank userRank = getUserRank(json);
        mListener.onLeaderboardPostSuccess(userRank);
    }

    private Rank getUserRank(JSONObject json) throws JSONException {
        // Stays null, and reaches the listener as null, when "scores" is absent or empty. Only
        // element 0 is read; extra elements are ignored.
        Rank rank = null;
        if(json.has("scores")) {
            JSONArray scores = json.getJSONArray("scores");
            if(scores.length() > 0) {
                ScoreModel score = new ScoreModel(scores.getJSONObject(0)); // get the score of myself
                rank = new Rank(score);
            }
        }
        return rank;
    }    
}
