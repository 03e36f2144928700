/*
 * Fetches "/user/blockees" and turns each entry of the reply's "blockees" array into a User via
 * UserModel, then passes the list to onUserBlockeesSuccess.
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

public class UserBlockeesTask extends GarbevanTask<UserManagerListener> {
   
    public UserBlockeesTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/blockees", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        JSONArray array = json.getJSONArray("blockees");
        // Sized to the array length up front; an empty array still delivers an empty list to the
        // listener.
        List<User> users = new ArrayList<User>(array.length());
        for (int i=0; i<array.length(); i++) {
            // getJSONObject throws on a non-object entry, which drops the whole list rather than
            // skipping that entry.
            UserModel model = new UserModel(array.getJSONObject(i));
            User user = new User(model);
            users.add(user);
        }
        mListener.onUserBlockeesSuccess(users);
    }

}
