/*
 * Parses a rank position with its total, an optional score and leaderboard, and a ranked flag.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RankModel {

	public int value = -1;
	public int total = -1;
	
	public ScoreModel score = null;
	public LeaderboardModel leaderboard = null;
	
	public boolean is_ranked = false;
	
	public RankModel(JSONObject json) throws JSONException{
		this.value = json.optInt("value", -1);
		this.total = json.optInt("total", -1);
		
		if(json.has("score") && !json.isNull("score")){
			// A score sent as a bare integer rather than an object is dropped, leaving score null
			// instead of throwing from getJSONObject.
			if (Integer.class.isInstance(json.opt("score"))) {
				this.score = null;
			}
			else {
				this.score = new ScoreModel(json.getJSONObject("score"));
			}
		}
			
		if(json.has("leaderboard") && !json.isNull("leaderboard"))
			this.leaderboard = new LeaderboardModel(json.getJSONObject("leaderboard"));
		this.is_ranked = json.optBoolean("is_ranked", false);
	}
}
