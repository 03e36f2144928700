/*
 * Starts an UpdateCheckTask on the controller's shared HTTPService, with the session as its only
 * parameter, and returns the task already executing; the listener is handed to that task.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.UpdateCheckTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class UpdateCheckManager {
    public final UpdateCheckTask check(String session, UpdateCheckManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UpdateCheckTask updateCheckTask = new UpdateCheckTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("session", session));
        return (UpdateCheckTask) updateCheckTask.execute(params);
    }
}
