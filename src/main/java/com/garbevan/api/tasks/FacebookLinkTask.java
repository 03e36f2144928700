/*
 * Posts to /social/link, then builds a UserModel from the response's "user" object and passes it
 * to onFacebookLinkSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link Facebook
 * 
 * 
 * POST /social/link
 */
public class FacebookLinkTask extends GarbevanTask<FacebookManagerListener> {

	public FacebookLinkTask(HTTPService httpService, FacebookManagerListener listener) {
		super(httpService, "/social/link", listener, true);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) throws JSONException {
		// If "user" is missing, getJSONObject throws JSONException and the success callback is not
		// called.
		mListener.onFacebookLinkSuccess(new UserModel(result.getJSONObject("user")));
	}
}
