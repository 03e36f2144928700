/*
 * Reads a linked account's id and name from JSON, with id falling back to the text -1 when absent.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONObject;

public class FacebookAccountModel extends Model {
	public String id;
	public String name;
	
	public FacebookAccountModel(JSONObject json)  {
		this.id = json.optString("id","-1");
		this.name = json.optString("name","");
	}
}
