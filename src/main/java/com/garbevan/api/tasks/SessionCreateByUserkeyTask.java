/*
 * Logs in with a user key by GET. Unlike the other session tasks, it also passes the session's
 * splashes, converted to a list, to onSessionCreated.
 */
package com.garbevan.api.tasks;

import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.SessionModel;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCreateByUserkeyTask extends GarbevanTask<SessionManagerListener> {

	public SessionCreateByUserkeyTask(HTTPService http, SessionManagerListener listener) {
        super(http, "/session/create_by_userkey", listener, false);
	}
	
	@Override
    protected void onPostGarbevanError(JSONObject json, String originalJsonString) throws Exception {
        if (JSONUtil.isMaintenance(json)) {
            mListener.onServerMaintenance();
        } else if(!json.optString("subcode", "error").equals("version")) {
            super.onPostGarbevanError(json, originalJsonString);
        } else {
            mListener.onSessionNeedUpdate();
        }
    }
    
	@Override
	protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws JSONException {
		SessionModel model = new SessionModel(json.getJSONObject("session"));
        PNLog.i(LogFilter.SESSION, model.toString());
        mListener.onSessionCreated(model.id, new User(model), model.game, Splash.modelsToList(model.splashes));
	}

}
