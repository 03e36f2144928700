/*
 * Parses splash entries from JSON, one at a time through the constructor or as a list from an
 * array, where entries that fail are left out.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.api.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashModel {
	public int id;
	public int game_id;
	public String start_at;
	public String end_at;
	public String image_url;
	public String link_url;
	public String text;
	public boolean is_debug;
	public boolean is_submarine;
	/**
	 * Not read by the constructor, so it keeps its default of 0; has_appeared likewise stays
	 * false.
	 */
	public int display_limit;
	public boolean has_appeared;
	
	public SplashModel(JSONObject json) throws JSONException {
		this.id = json.optInt("id", -1);
		this.game_id = json.optInt("game_id", -1);
		// id, game_id and display_limit all become -1 when their keys are missing.
		this.display_limit = json.optInt("display_limit", -1);
		this.start_at = JSONUtil.optString(json, "start_at", null);
		this.end_at = JSONUtil.optString(json, "end_at", null);
		this.image_url = JSONUtil.optString(json, "image_url", null);
		this.link_url = JSONUtil.optString(json, "link_url", null);
		this.text = JSONUtil.optString(json, "text", null);
		this.is_debug = json.optBoolean("is_debug", false);
		this.is_submarine = json.optBoolean("is_submarine", false);
	}

	/**
	 * Returns a new list, empty for an empty array, holding each entry that parsed in array order;
	 * a non-object entry makes getJSONObject throw, and that entry is printed and skipped.
	 */
	public static List<SplashModel> splashModelsFromArray( JSONArray jsons ) {
		List<SplashModel> dataModels = new ArrayList<SplashModel>();
		
        final int length = jsons.length();
        for (int i = 0; i < length; ++i) {
			try {
				SplashModel parsedObject = new SplashModel(jsons.getJSONObject(i));
				dataModels.add(parsedObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dataModels;
	}
}
