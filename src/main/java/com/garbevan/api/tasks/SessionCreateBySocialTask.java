/*
 * Logs in through a social account by POST. On an OK reply, the "session" object becomes a
 * SessionModel, which is logged and reported through onSessionCreated with a null splash list.
 */
package com.garbevan.api.tasks;

import com.garbevan.User;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.SessionModel;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCreateBySocialTask extends GarbevanTask<SessionManagerListener> {

	public SessionCreateBySocialTask(HTTPService http, SessionManagerListener listener) {
        super(http, "/session/create_by_social", listener, true);
	}
	
    @Override
    protected void onPostGarbevanError(JSONObject json, String originalJsonString) throws Exception {
        // Maintenance replies bypass the base error handling, so no onFailure and no session
        // deactivation happen for them.
        if (JSONUtil.isMaintenance(json)) {
            mListener.onServerMaintenance();
        } else {
            super.onPostGarbevanError(json, originalJsonString);
        }
    }
    
	@Override
	protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws JSONException {
		SessionModel model = new SessionModel(json.getJSONObject("session"));
        PNLog.i(LogFilter.SESSION, model.toString());
        mListener.onSessionCreated(model.id, new User(model), model.game, null);
	}

}
