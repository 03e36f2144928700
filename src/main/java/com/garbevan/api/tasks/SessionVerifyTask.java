/*
 * Sends "/session/verify" and calls onSessionVerifySuccess once the GarbevanTask base reports
 * success; the reply body is not read, and errors use the inherited handling.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class SessionVerifyTask extends GarbevanTask<SessionManagerListener> {

    public SessionVerifyTask(HTTPService httpService, SessionManagerListener listener) {
        super(httpService, "/session/verify", listener, false);
    }
    
    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        mListener.onSessionVerifySuccess();
    }

}
