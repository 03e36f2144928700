/*
 * Reads a score value, 0 when absent, and the scoring user when the user key holds a non-null
 * value.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreModel{
	public long value = 0;
	public UserModel user = null;
	
	public ScoreModel(JSONObject json) throws JSONException{
		this.value = json.optLong("value", 0L);
		
		if(json.has("user") && !json.isNull("user"))
			this.user = new UserModel(json.getJSONObject("user"));
	}	
	
}
