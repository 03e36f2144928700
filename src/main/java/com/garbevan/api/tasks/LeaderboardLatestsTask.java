/*
 * Fetches /leaderboard/latests, turns each element of the "latests" array into a Rank filled by
 * setScoreForLatest, and reports the list to onLeaderboardLatestsSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardLatestsTask extends GarbevanTask<LeaderboardManagerListener> {

	public LeaderboardLatestsTask(HTTPService http, LeaderboardManagerListener listener) {
		super(http, "/leaderboard/latests", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject json, String data) throws JSONException {
        List<Rank> ranks = getRanks(json);
        ((LeaderboardManagerListener) mListener).onLeaderboardLatestsSuccess(ranks);
    }
	
	private List<Rank> getRanks(JSONObject result) throws JSONException {
        // getJSONArray throws if "latests" is missing, so no callback fires. An empty array
        // produces an empty list.
        JSONArray jsons = result.getJSONArray("latests");
        List<Rank> ranks = new ArrayList<Rank>();
        for (int i = 0; i < jsons.length(); ++i) {
            // Uses the no-argument Rank and fills it from the raw JSON element, rather than
            // through a ScoreModel or RankModel as the other leaderboard tasks do.
            Rank rank = new Rank();
            rank.setScoreForLatest(jsons.getJSONObject(i));
            ranks.add(rank);
        }
        return ranks;
    }
}
