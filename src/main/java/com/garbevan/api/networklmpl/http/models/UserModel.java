/*
 * Parses a user profile from JSON, including a nested install, linked accounts and an install
 * list. Both constructors delegate to setJson; only the two-argument one sets publicSession, which
 * stays null otherwise. Each has_ flag records whether its key exists, so callers can tell a sent
 * value from a default.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.Install;
import com.garbevan.api.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserModel {
	public int id = 0;
	public String username = null;
	public String email = null;
	public String fullname = null;
	public String birthdate = null;
	public String gender = null;
	public String country = null;
	public String city = null;
	public boolean has_icon_url = false;
	public String icon_url = null;
	public int friends_count = 0;
	public Install install = null;
	public TwitterModel twitter = null;
	public FacebookAccountModel facebookAccount = null;
	public boolean has_icon_used = false;
	public String icon_used = "default";
	public boolean has_is_guest = false;
	public boolean is_guest = true;
	public boolean has_is_secured = false;
	public boolean is_secured = false;
	public boolean has_is_following = false;
	public boolean is_following = false;
	public boolean is_followed = false;
	public boolean is_blocking = false;
	/**
	 * Null when enrollments is missing or null, and a list, possibly empty, otherwise.
	 */
	public List<Install> installs = null;
	public int installs_count = 0;
    public String publicSession;
	
	public UserModel(String publicSession, JSONObject json) throws JSONException {
		this.publicSession = publicSession;
		setJson(json);
	}
	
	public UserModel(JSONObject json) throws JSONException {
		setJson(json);
	}
	
	private void setJson(JSONObject json) throws JSONException{
		this.id = json.optInt("id", 0);
		this.username = JSONUtil.optString(json, "username",null);
		this.birthdate = JSONUtil.optString(json,"birthdate",null);
		this.gender = JSONUtil.optString(json,"gender",null);
		this.city = JSONUtil.optString(json,"city",null);
		this.friends_count = json.optInt("friends_count", 0);
		// has is true even when the key holds a JSON null, so a flag can be true while its value
		// fell back to a default.
		this.has_icon_used = json.has("icon_used");
		this.icon_used = JSONUtil.optString(json,"icon_used","default");
		this.has_icon_url = json.has("icon_url");
		this.icon_url = JSONUtil.optString(json,"icon_url",null);
		this.country = JSONUtil.optString(json, "country",null);
		this.fullname = JSONUtil.optString(json,"fullname",null);
		this.email = JSONUtil.optString(json, "email",null);
		this.has_is_guest = json.has("is_guest");
		// A missing is_guest means guest, since the fallback here is true, unlike the other flags.
		this.is_guest = json.optBoolean("is_guest",true);
		this.has_is_secured = json.has("is_secured");
		this.is_secured = json.optBoolean("is_secured",false);
		this.has_is_following = json.has("is_following");
		this.is_following = json.optBoolean("is_following",false);
		this.is_followed = json.optBoolean("is_followed",false);
		this.is_blocking = json.optBoolean("is_blocking",false);
		// Install data comes from enrollment keys: the count from enrollments_count, the single
		// install from enrollment, and the list from enrollments.
		this.installs_count = json.optInt("enrollments_count", 0);
		// isNull covers both a missing key and a JSON null, either of which leaves the field null;
		// a non-object value makes getJSONObject throw.
		this.install = json.isNull("enrollment") ? null : new Install(json.getJSONObject("enrollment"));
		this.twitter = json.isNull("twitter") ? null : new TwitterModel(json.getJSONObject("twitter"));
		this.facebookAccount = json.isNull("facebook") ? null : new FacebookAccountModel(json.getJSONObject("facebook"));
		if(!json.isNull("enrollments")){
			JSONArray jsons = json.getJSONArray("enrollments");
			this.installs = new ArrayList<Install>();
			for(int i=0;i<jsons.length();i++){
				// A non-object entry throws JSONException and aborts the whole parse.
				this.installs.add(new Install(jsons.getJSONObject(i)));
			}
		}
	}	
}
