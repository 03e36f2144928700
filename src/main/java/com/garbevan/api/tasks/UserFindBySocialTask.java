/*
 * Queries "/user/find_by_social" and turns the reply's "users" array into a list of User objects
 * for onUserFindBySocialSuccess.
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

public class UserFindBySocialTask extends GarbevanTask<UserManagerListener> {

    public UserFindBySocialTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/find_by_social", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        List<User> found = new ArrayList<User>();
        JSONArray jsons = json.getJSONArray("users");
        int length = jsons.length();
        for (int i = 0; i < length; i++) {
            // optJSONObject gives null for a non-object entry, and that null keeps its slot, so
            // the list has one item per array entry; e.g. [{...}, null, {...}] yields three items
            // with the middle one null.
            JSONObject obj = jsons.optJSONObject(i);
            if (obj == null) {
                found.add(null);
            }
            else {
                UserModel model = new UserModel(obj);
                User user = new User(model);
                found.add(user);
            }
        }
        mListener.onUserFindBySocialSuccess(found);
    }
    
}
