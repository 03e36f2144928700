/*
 * Sends "/user/secure" and calls onUserSecureSuccess after success; the reply body is not read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class UserSecureTask extends GarbevanTask<UserManagerListener> {
    
    public UserSecureTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/secure", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        mListener.onUserSecureSuccess();
    }
}
