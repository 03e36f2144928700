/*
 * Parses a match's id, room, time strings and user list, building each user as a UserModel from
 * one entry of the users array.
 */
package com.garbevan.api.networklmpl.http.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchModel {
    public int     id;
    public ArrayList<UserModel> users;
	public String  room_id;
    public String  start_at;
    public String  end_at;

    public MatchModel(JSONObject json) throws JSONException {
        this.id = json.optInt("id");
        this.room_id = json.optString("room_id",null);
        
        // optJSONArray returns null when "users" is missing or not an array, and users
        // then stays empty.
        JSONArray array = json.optJSONArray("users");  
        this.users = new ArrayList<UserModel>(0);
        
        for(int i = 0; array != null && i < array.length(); i++ ) {
            // getJSONObject throws JSONException on a non-object entry, so one bad user fails the
            // whole match.
            this.users.add(new UserModel(array.getJSONObject(i)));
        }

        // With no fallback given, missing times become empty strings, not null.
        this.start_at = json.optString("start_at");
        this.end_at = json.optString("end_at");
    }
}
