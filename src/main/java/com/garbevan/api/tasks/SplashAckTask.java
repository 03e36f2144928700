package com.garbevan.api.tasks;

import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Task for "/splash/ack", with no listener. A successful reply is ignored.
 */
public class SplashAckTask extends GarbevanTask<ManagerListener> {

    public SplashAckTask(HTTPService httpService) {
        super(httpService, "/splash/ack", null, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws Exception {
    }

}
