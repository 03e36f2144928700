/*
 * Sends "/user/update" and passes the reply's "user" object to onUserUpdateSuccess as a UserModel
 * rather than a User.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateTask extends GarbevanTask<UserManagerListener> {

    public UserUpdateTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/update", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        // A reply without "user" throws JSONException, so the callback is skipped.
        UserModel user = new UserModel(json.getJSONObject("user"));
        mListener.onUserUpdateSuccess(user);
    }
}
