/*
 * Requests the agreements from the server: show builds the parameters with the current session ID,
 * runs an AgreementShowTask on the shared HTTP service and returns the running task so callers
 * keep a handle to it.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.AgreementShowTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AgreementManager {
	
    public final AgreementShowTask show(AgreementManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        AgreementShowTask agreementShowTask = new AgreementShowTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		// Send an empty session when there is no controller instance.
		if (GarbevanController.getInstance() != null) {
			params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		} else {
			params.add(new BasicNameValuePair("session", ""));
		}
        return (AgreementShowTask) agreementShowTask.execute(params);
    }

}
