/*
 * Reads a membership's id, ip and nested user from JSON, passing the membership id to the user as
 * its publicSession.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipModel {
	public String id = "";
	public String ip = "";
    public UserModel user = null;

    public MembershipModel(JSONObject json) throws JSONException {
        // A missing id or ip yields null, replacing the empty initial values.
        this.id = json.optString("id",null);
        this.ip = json.optString("ip",null);
        if(!json.isNull("user") && json.has("user"))
        {
        	this.user = new UserModel(this.id, json.getJSONObject("user"));
        }
    }
}
