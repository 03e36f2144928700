/*
 * Fetches "/user/show" and passes the listener a User built from the reply's "user" object,
 * together with that user's installs gathered into one list.
 */
package com.garbevan.api.tasks;

import com.garbevan.Install;
import com.garbevan.User;
import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserShowTask extends GarbevanTask<UserManagerListener> {
	
	public UserShowTask(HTTPService httpService, UserManagerListener listener) {
        super(httpService, "/user/show", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        User user = new User(new UserModel(json.getJSONObject("user")));
        List<Install> installs = getInstalls(json);
        mListener.onUserShowSuccess(user, installs);
    }

    /**
     * Parses "user" into a second UserModel; the single install comes first, then the installs
     * list, so install A with installs [B, C] gives [A, B, C], and null fields are skipped,
     * leaving an empty list when both are null.
     */
    private List<Install> getInstalls(JSONObject json) throws JSONException {
        List<Install> installs = new ArrayList<Install>();
        UserModel model = new UserModel(json.getJSONObject("user"));
        if (model.install != null) {
            installs.add(model.install);
        }
        if (model.installs != null) {
            installs.addAll(model.installs);
        }
        return installs;
    }
}
