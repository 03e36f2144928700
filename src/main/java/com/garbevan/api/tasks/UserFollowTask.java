/*
 * Sends "/user/follow" and calls onUserFollowSuccess after success; the reply body is not read,
 * and errors use the inherited handling.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class UserFollowTask extends GarbevanTask<UserManagerListener> {   
    
    public UserFollowTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/follow", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        this.mListener.onUserFollowSuccess();
    }

}
