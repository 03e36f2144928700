/*
 * Starts a GetIconFromTwitterIdTask that looks up a Twitter id's icon URL through the given
 * HTTPService and reports to the listener.
 */
package com.garbevan.api.util;

import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.GetIconFromTwitterIdTask;

import java.util.List;

public class SocialServiceConnector {

	public void getIconUrlFromTwitterId(HTTPService mService, String twitterId, SocialServiceConnectorListener listener) {
		new GetIconFromTwitterIdTask(mService, twitterId, listener).execute((List<org.apache.http.message.BasicNameValuePair>)null);
	}
	
}
