/*
 * Reads a linked account's numeric id, 0 when absent, and screen name from JSON.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

public class TwitterModel {
	public int id = 0;
	public String screen_name = null;
	
	public TwitterModel(JSONObject json) {
		this.id = json.optInt("id",0);
		this.screen_name = JSONUtil.optString(json, "screen_name",null);
	}
}
