/*
 * Posts to /social/unlink, then builds a UserModel from the response's "user" object and passes it
 * to onFacebookUnlinkSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlink Facebook
 * 
 * POST /social/unlink
 */
public class FacebookUnlinkTask extends GarbevanTask<FacebookManagerListener> {

	public FacebookUnlinkTask(HTTPService httpService, FacebookManagerListener listener) {
		super(httpService, "/social/unlink", listener, true);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) throws JSONException {
		mListener.onFacebookUnlinkSuccess(getUser(result));
	}
	
	/**
	 * Throws JSONException when "user" is absent, which skips the success callback.
	 */
	private UserModel getUser(JSONObject data) throws JSONException {
		return new UserModel(data.getJSONObject("user"));
	}
	
}
