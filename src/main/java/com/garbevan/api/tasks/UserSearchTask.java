/*
 * Runs "/user/search" and converts the reply's "users" array into User objects, which go to
 * onUserSearchSuccess.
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

public class UserSearchTask extends GarbevanTask<UserManagerListener> {

    public UserSearchTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/search", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        mListener.onUserSearchSuccess(getUsers(json));
    }

    /**
     * Entries keep the array's order; a missing array or a non-object entry throws JSONException
     * before the callback, and an empty array gives an empty list.
     */
    private List<User> getUsers(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("users");
        List<User> users = new ArrayList<User>();
        for (int i = 0; i < arr.length(); i++) {
            UserModel model = new UserModel(arr.getJSONObject(i));
            users.add(new User(model));
        }
        return users;
    }

}
