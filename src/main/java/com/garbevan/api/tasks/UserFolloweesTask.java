/*
 * Fetches "/user/followees" and converts the reply's "followees" array into User objects, which go
 * to onUserFolloweesSuccess.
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

public class UserFolloweesTask extends GarbevanTask<UserManagerListener> {

    public UserFolloweesTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/followees", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        List<User> followees = getFollowees(json);        
        mListener.onUserFolloweesSuccess(followees);
    }

    /**
     * Each entry goes through UserModel and then User; a missing array or a non-object entry
     * throws JSONException, so the listener gets nothing, and an empty array gives an empty list.
     */
    private List<User> getFollowees(JSONObject json) throws JSONException {
        JSONArray jsons = json.getJSONArray("followees");
        List<User> followees = new ArrayList<User>();
        for (int i = 0; i < jsons.length(); i++) {
            UserModel model = new UserModel(jsons.getJSONObject(i));
            followees.add(new User(model));
        }
        return followees;
    }
}
