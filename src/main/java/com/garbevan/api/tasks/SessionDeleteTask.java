package com.garbevan.api.tasks;

import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Task for "/session/delete". The listener hears success only; failures go through the GarbevanTask
 * handling.
 */
public class SessionDeleteTask extends GarbevanTask<SessionManagerListener> {

    public SessionDeleteTask(HTTPService httpService, SessionManagerListener listener) {
        super(httpService, "/session/delete", listener , false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        mListener.onSessionDeleteSuccess();
    }
    
}
