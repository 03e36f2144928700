/*
 * Parses a room's identity, visibility, capacity, lobby and memberships from JSON.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.api.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomModel {
	public String id;
	public String name;
	public boolean is_public;
	public boolean is_locked;
	public int max_members = -1;
	public int lobby_id = -1;
	public List<MembershipModel> memberships;
	public boolean is_pairing_requested = false;
    public int minVersion;
    public int maxVersion;
	
	public  RoomModel(JSONObject json) throws JSONException{
		this.id = JSONUtil.optString(json, "id", "");
		this.name = JSONUtil.optString(json, "name", "");
		this.is_public = json.optBoolean("is_public",false);
        this.max_members = json.optInt("max_members", -1);
        this.is_pairing_requested = json.optBoolean("is_pairing_requested", false);
        
		// isNull is also true for a missing key, so memberships stays null when absent or null and
		// is otherwise a list, possibly empty; getJSONArray throws if the value is not an array.
		if(!json.isNull("memberships")) {
			this.memberships = new ArrayList<MembershipModel>(0);
			JSONArray array = json.getJSONArray("memberships");
			for(int i=0;i<array.length();i++){
				this.memberships.add(new MembershipModel(array.getJSONObject(i)));
			}
		}
        this.lobby_id = json.optInt("lobby_id", -1);
        // A missing is_locked counts as locked, while a missing is_public counts as not public.
        this.is_locked = json.optBoolean("is_locked", true);
	}
}
