/*
 * Builds a map from network name to Token out of a tokens array, passing each present token and
 * secret through Aes256.decryptString with the given key.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.api.util.Aes256;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokensModel extends Model {

	public Map<String, Token> tokens = new HashMap<String, Token>();
	
	public TokensModel(JSONObject obj, String key) throws JSONException {
		// Throws JSONException when tokens is missing or not an array; network and id are required
		// in every entry through getString.
		JSONArray array = obj.getJSONArray("tokens");
		for (int i = 0; i < array.length(); i++) {
			JSONObject tokenObj = array.getJSONObject(i);
			String token = null;
			String secret = null;
			if (!tokenObj.isNull("token")) {
				token = Aes256.decryptString(key, tokenObj.getString("token"));
			}
			if (!tokenObj.isNull("secret")) {
				secret = Aes256.decryptString(key, tokenObj.getString("secret"));
			}
			// A repeated network replaces the earlier entry.
			tokens.put(tokenObj.getString("network"), new Token(tokenObj.getString("id"), token, secret));
		}
	}
	
	/**
	 * An inner class, so creating one needs an enclosing TokensModel instance.
	 */
	public class Token {
		private String id;
		private String accessToken;
		private String secret;
		
		public Token(String id, String accessToken, String secret) {
			this.id = id;
			this.accessToken = accessToken;
			this.secret = secret;
		}
		
		public String getId() {
			return id;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public String getSecret() {
			return secret;
		}
	}
}
