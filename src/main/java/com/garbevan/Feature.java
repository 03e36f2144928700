/*
 * Holds a feature key with its minimum and maximum version, read from the key, min_version and
 * max_version entries of a JSON object or copied field by field from another Feature. Game builds
 * one per object in its features array and copies them in its own copy constructor.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

public class Feature {
	private String key;
	private String maxVersion;
	private String minVersion;
	
	public Feature(JSONObject value) {
		this.key = JSONUtil.optString(value, "key");
		this.maxVersion = JSONUtil.optString(value, "max_version");
		this.minVersion = JSONUtil.optString(value, "min_version");
	}
	
	public Feature(Feature model) {
		this.key        = model.key;
		this.maxVersion = model.maxVersion;
		this.minVersion = model.minVersion;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getMaxVersion() {
		return maxVersion;
	}
	
	public String getMinVersion() {
		return minVersion;
	}
}
