/*
 * Reads a merchandise entry's identifiers, text, multiplier and version bounds from JSON, using
 * JSONUtil.optString with a null fallback for each string.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

public class MerchandiseModel {
	public String id;
	public String name;
	public String item_id;
    public String description;
    public long multiple;
    public String min_version;
    public String max_version;
    
    public MerchandiseModel(JSONObject json) {
    	this.id = JSONUtil.optString(json,"id",null);
    	this.name = JSONUtil.optString(json,"name",null);
    	this.item_id = JSONUtil.optString(json,"item_id",null);
    	this.description = JSONUtil.optString(json,"description",null);
    	// -1 marks an absent or non-numeric multiple, keeping it apart from an explicit 0.
    	this.multiple = json.optLong("multiple", -1);
    	this.min_version = JSONUtil.optString(json,"min_version",null);
    	this.max_version = JSONUtil.optString(json,"max_version",null);
    }
}
