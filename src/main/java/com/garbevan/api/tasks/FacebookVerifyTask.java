/*
 * Sends a GET to /social/verify and reads the "user" object from the response. The linked Facebook
 * account's id and name go to onFacebookVerifySuccess, together with a null third argument and
 * true.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verify Facebook Information
 * 
 * GET /social/verify
 */
public class FacebookVerifyTask extends GarbevanTask<FacebookManagerListener> {

	public FacebookVerifyTask(HTTPService httpService, FacebookManagerListener listener) {
		super(httpService, "/social/verify", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) throws JSONException {
		UserModel userModel = new UserModel(result.getJSONObject("user"));
 		mListener.onFacebookVerifySuccess(userModel.facebookAccount.id, userModel.facebookAccount.name, null, true);
	}
	
}
