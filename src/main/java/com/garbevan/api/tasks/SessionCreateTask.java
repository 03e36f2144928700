/*
 * Sends a request to "/session/create" through the GarbevanTask base and turns the reply into
 * SessionManagerListener callbacks. On success the "session" object becomes a SessionModel, which
 * is logged and then passed on as its id, a User built from it, its game, and its splashes
 * converted by Splash.modelsToList. Maintenance and a "version" subcode get their own error
 * callbacks.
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

public class SessionCreateTask extends GarbevanTask<SessionManagerListener> {

    public SessionCreateTask(HTTPService httpService, SessionManagerListener listener) {
        super(httpService, "/session/create", listener , true);
    }

    @Override
    protected void onPostGarbevanError(JSONObject json, String message) throws Exception {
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
        SessionModel session = new SessionModel(json.getJSONObject("session"));
        PNLog.i(LogFilter.SESSION, session.toString());
        mListener.onSessionCreated(session.id, new User(session), session.game, Splash.modelsToList(session.splashes));
    }



}
