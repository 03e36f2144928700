/*
 * Parses a session from JSON, including its user, game and splash list. Missing or null nested
 * parts are built from empty JSON instead, so user, game and splashes are never null after
 * construction.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.Game;
import com.garbevan.User;
import com.garbevan.api.util.JSONUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionModel {

	public String id;
	public String public_id;
	public String created_at;
	public UserModel user;
	public Game game;
	public List<SplashModel> splashes;
	public String encryptedUserkey;
	
	public SessionModel(JSONObject json) throws JSONException{
		this.id = JSONUtil.optString(json, "id",null);
		this.public_id = JSONUtil.optString(json,"public_id", null);
		this.created_at = JSONUtil.optString(json,"created_at", null);
		this.encryptedUserkey = JSONUtil.optString(json, "userkey", null);
		// A non-object user value makes getJSONObject throw JSONException; the game and splashes
		// lines behave the same way for their types.
		this.user = json.isNull("user") ? new UserModel(new JSONObject()) : new UserModel(json.getJSONObject("user"));
		this.game = json.isNull("game") ? new Game(new JSONObject()) : new Game(json.getJSONObject("game"));
		// splashModelsFromArray leaves out entries that fail to parse rather than throwing.
		this.splashes = json.isNull("splashes") ? SplashModel.splashModelsFromArray(new JSONArray()) : SplashModel.splashModelsFromArray(json.getJSONArray("splashes"));
	}
	
	public String toString(){
		// Shows the user through a User built from the UserModel, and prints encryptedUserkey
		// alongside the ids.
		return (new StringBuffer().append(String.format("PrivateID:%s PublicID:%s CreateAt:%s UserKey:%s User:%s",
				this.id,this.public_id,this.created_at,this.encryptedUserkey,(new User(this.user)).toString()))).toString();
	}

}
