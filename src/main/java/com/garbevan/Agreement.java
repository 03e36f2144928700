/*
 * Keeps the created_at text from a JSON object; the field is null when the key is missing.
 */
package com.garbevan;

import org.json.JSONObject;

public class Agreement {
	private String createdAt;

	public Agreement(JSONObject value) {
		this.createdAt = value.optString("created_at", null);
	}
	
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
}
