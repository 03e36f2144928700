/*
 * Holds a version's name, value and current flag, built from JSON or copied from another instance.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

public class VersionModel extends Model {

	public boolean isCurrent;
	public String name;
	public String value;
	
	public VersionModel(JSONObject json) {
		isCurrent = json.optBoolean("is_current", false);
		name = JSONUtil.optString(json, "name", null);
		value = JSONUtil.optString(json, "value", null);
	}
	
	/**
	 * Copies isCurrent, name and value; the version bounds in Model start at their fixed defaults.
	 */
	public VersionModel(VersionModel versionModel) {
		isCurrent = versionModel.isCurrent;
		name = versionModel.name;
		value = versionModel.value;
	}
}
