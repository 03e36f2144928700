/*
 * Sends "/user/unfollow" and calls onUserUnFollowSuccess after success; the reply body is not
 * read, and errors use the inherited handling.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class UserUnfollowTask extends GarbevanTask<UserManagerListener> {
    
    public UserUnfollowTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/unfollow", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        this.mListener.onUserUnFollowSuccess();
    }

}
