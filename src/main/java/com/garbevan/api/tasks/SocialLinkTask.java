/*
 * Sends "/social/link" and, on success, parses the reply's "user" object into a UserModel for
 * onLinkSuccess on the SocialServiceManagerListener.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SocialServiceManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLinkTask extends GarbevanTask<SocialServiceManagerListener> {

    public SocialLinkTask(HTTPService httpService, SocialServiceManagerListener listener) {
        super(httpService, "/social/link", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        // A reply without "user" makes getJSONObject throw JSONException, so onLinkSuccess is
        // skipped.
        UserModel user = new UserModel(json.getJSONObject("user"));
        mListener.onLinkSuccess(user);
    }
}
