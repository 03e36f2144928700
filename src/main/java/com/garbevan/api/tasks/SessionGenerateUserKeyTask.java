/*
 * Asks "/session/generate_userkey" for a user key and hands the key string to the
 * SessionManagerListener. Errors are split three ways: maintenance, a "version" subcode, and
 * everything else left to the GarbevanTask base.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionGenerateUserKeyTask extends GarbevanTask<SessionManagerListener> {

    public SessionGenerateUserKeyTask(HTTPService httpService,
            SessionManagerListener listener) {
        super(httpService, "/session/generate_userkey", listener, false);
    }

    @Override
    protected void onPostGarbevanError(JSONObject json, String message) throws Exception {
        // Maintenance wins over the version subcode; any other error goes to the default
        // GarbevanTask handling.
        if (JSONUtil.isMaintenance(json)) {
            mListener.onServerMaintenance();
        }
        else if (json.optString("subcode", "error").equals("version")) {
            mListener.onSessionNeedUpdate();
        }
        else {
            super.onPostGarbevanError(json, message);
        }
    }
    
    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        // getString throws JSONException when "userkey" is absent, so onGeneratedUserKey is not
        // called for such a reply.
        mListener.onGeneratedUserKey(json.getString("userkey"));
    }
    
}
