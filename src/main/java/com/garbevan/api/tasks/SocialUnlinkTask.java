/*
 * Sends "/social/unlink" and, on success, passes the reply's "user" object as a UserModel to
 * onUnlinkSuccess. A reply lacking "user" throws JSONException before the callback.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SocialServiceManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUnlinkTask extends GarbevanTask<SocialServiceManagerListener> {

    public SocialUnlinkTask(HTTPService httpService, SocialServiceManagerListener listener) {
        super(httpService, "/social/unlink", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        mListener.onUnlinkSuccess(new UserModel(json.getJSONObject("user")));
    }

}
