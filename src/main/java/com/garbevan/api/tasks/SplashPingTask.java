/*
 * Sends "/splash/ping" with no listener; a successful reply only has its message logged under the
 * SPLASH filter.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import org.json.JSONObject;

public class SplashPingTask extends GarbevanTask<ManagerListener> {

    public SplashPingTask(HTTPService httpService) {
        super(httpService, "/splash/ping", null, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        // A null json skips the log entirely.
        if (json != null) {
            PNLog.d(LogFilter.SPLASH, message);
        }
    }

}
