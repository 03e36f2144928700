/*
 * Holds two counters read from a JSON object, each falling back to 0 when its key is missing or
 * not numeric.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONObject;

public class AchievementStatusModel {
	public int achievement_point = 0;
	public int achievement_total = 0;
	
	public AchievementStatusModel ( JSONObject json) {
		this.achievement_point = json.optInt("achievement_point", 0);
		this.achievement_total = json.optInt("achievement_total", 0);
	}
	
}
