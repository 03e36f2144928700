/*
 * Links, unlinks and fetches tokens for the current user's social network accounts. Each call
 * reads the session id from the controller's static getSessionID. It then builds form pairs and
 * executes a task on the shared HTTP service with the caller's listener. The network field takes
 * the service name as the caller passes it.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.SocialLinkTask;
import com.garbevan.api.tasks.SocialTokensTask;
import com.garbevan.api.tasks.SocialUnlinkTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Class which holds methods related with SNS accounts linkage. 
 *
 */
public class SocialServiceManager {
	
	
	/**
	 * Link SNS service to the user.
	 * 
	 * @param serviceName SNS service name. "facebook", "twitter" or "mixi".
	 * @param accessToken SNS access token.
	 * @param shortLivedAccessToken SNS token secret.
	 */
	public SocialLinkTask link(String serviceName, String accessToken, String shortLivedAccessToken, Boolean import_flag, SocialServiceManagerListener listener) {
		// String.valueOf on the Boolean flag sends "true" or "false", and "null" when the flag
		// itself is null. The short-lived token goes in the secret field.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("network", serviceName));
		params.add(new BasicNameValuePair("token", accessToken));
		params.add(new BasicNameValuePair("secret", shortLivedAccessToken));
		params.add(new BasicNameValuePair("import", String.valueOf(import_flag)));

		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SocialLinkTask task = new SocialLinkTask(hs, listener);
		return (SocialLinkTask) task.execute(params);
	}

	/**
	 * Convenience overload that sends the import field as false.
	 */
	public SocialLinkTask link(String serviceName, String accessToken, String shortLivedAccessToken, SocialServiceManagerListener listener) {
		return link(serviceName, accessToken, shortLivedAccessToken, false, listener);
	}

	public SocialUnlinkTask unlink(String serviceName, SocialServiceManagerListener listener) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("network", serviceName));

		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SocialUnlinkTask task = new SocialUnlinkTask(hs, listener);
		return (SocialUnlinkTask) task.execute(params);
	}

	/**
	 * Only the session goes in the request; gameSecret is handed to the task constructor instead.
	 */
	public SocialTokensTask tokens(String gameSecret, SocialServiceManagerListener listener) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SocialTokensTask task = new SocialTokensTask(hs, listener, gameSecret);
		return (SocialTokensTask) task.execute(params);
	}

}
