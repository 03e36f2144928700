/*
 * Fetches /leaderboard/ranks and builds the list of Rank objects for onLeaderboardRankSuccess. The
 * response may carry a "scores" array, read through ScoreModel, or a "ranks" array, read through
 * RankModel. When both are usable, scores wins; when neither is, the list is empty.
 */
package com.garbevan.api.tasks;

import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.RankModel;
import com.garbevan.api.networklmpl.http.models.ScoreModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardRanksTask extends GarbevanTask<LeaderboardManagerListener> {

    public LeaderboardRanksTask(HTTPService http, LeaderboardManagerListener listener) {
        super(http, "/leaderboard/ranks", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String data) throws JSONException {
        List<Rank> ranks = getRanks(json);
        ((LeaderboardManagerListener) mListener).onLeaderboardRankSuccess(ranks);
    }

    private List<Rank> getRanks(JSONObject result) throws JSONException {
        JSONArray jsons;
        List<Rank> ranks = new ArrayList<Rank>();
        // A key that is present but holds JSON null counts as absent. Example:
        // {"scores":null,"ranks":[{...},{...}]} takes the ranks branch and returns two Ranks,
        // while {} returns an empty list.
        if(!result.has("scores") || result.isNull("scores")) {
            if(!result.has("ranks") || result.isNull("ranks")) {                
                return ranks;
            } else {
                jsons = result.getJSONArray("ranks");
                for (int i = 0; i < jsons.length(); ++i) {
                    RankModel model = new RankModel(jsons.getJSONObject(i));
                    Rank rank = new Rank(model);
                    ranks.add(rank);
                }
                return ranks;
            }
        }
        
        // Reached only when "scores" exists and is not null. getJSONArray throws if it holds
        // something other than an array, and then no callback fires.
        jsons = result.getJSONArray("scores");
        for (int i = 0; i < jsons.length(); ++i) {
            ScoreModel model = new ScoreModel(jsons.getJSONObject(i));
            Rank rank = new Rank(model);
            ranks.add(rank);
        }
        return ranks;
    }
}
