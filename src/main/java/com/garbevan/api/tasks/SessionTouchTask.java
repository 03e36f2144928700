/*
 * Sends "/session/touch" and calls onSessionTouchSuccess once the GarbevanTask base reports
 * success; the reply body is not read, and errors use the inherited handling.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class SessionTouchTask extends GarbevanTask<SessionManagerListener> {

    public SessionTouchTask(HTTPService httpService, SessionManagerListener listener) {
        super(httpService, "/session/touch", listener , true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        mListener.onSessionTouchSuccess();
    }

}
