/*
 * Reads a lobby's id, name, icon link, member count and version bounds from JSON.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONObject;

public class LobbyModel {
	public int id = -1;
	public String name;
	public String icon_url;
	public int memberships_count;
	public String min_version;
	public String max_version;


	public LobbyModel( JSONObject json ) {
		// optInt without a fallback returns 0 for a missing id, replacing the -1 initializer.
		id = json.optInt("id");
		name = json.optString("name");
		icon_url = json.optString("icon_url");
		memberships_count = json.optInt("memberships_count");
		// An absent key gives an empty string, which is kept; only the literal text null becomes a
		// null field.
		String tmp = json.optString("min_version");
		if( tmp != null && !tmp.equals("null"))
			min_version = tmp;
		else 
			min_version = null;
		tmp = json.optString("max_version");
		if( tmp != null && !tmp.equals("null"))
			max_version = tmp;
		else 
			max_version = null;
	}

}
