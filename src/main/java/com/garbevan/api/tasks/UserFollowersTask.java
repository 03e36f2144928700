/*
 * Fetches "/user/followers" and converts the reply's "followers" array into User objects, which go
 * to onUserFollowersSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.User;
import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowersTask extends GarbevanTask<UserManagerListener> {

    public UserFollowersTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/followers", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        List<User> followers = getFollowers(json);
        mListener.onUserFollowersSuccess(followers);
    }
    
    /**
     * Each entry goes through UserModel and then User; a missing array or a non-object entry
     * throws JSONException, so the listener gets nothing, and an empty array gives an empty list.
     */
    private List<User> getFollowers(JSONObject json) throws JSONException {
        JSONArray jsons = json.getJSONArray("followers");
        List<User> followers = new ArrayList<User>();
        for (int i = 0; i < jsons.length(); i++) {
            UserModel model = new UserModel(jsons.getJSONObject(i));
            followers.add(new User(model));
        }
        return followers;
    }

}
