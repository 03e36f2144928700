/*
 * Dispatches social-account requests from the page to Twitter or Facebook by the "service"
 * parameter. It supports unlinking and checking for a stored credential. Any other service value
 * leaves the request unanswered by this class.
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.NullFacebookManagerListener;
import com.garbevan.api.manager.NullTwitterManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.MalformedURLException;

public class SocialController extends NativeController {

	public void unlink(){
		String service = (String) request.getParams().get("service");
		if(service.equals("twitter")){
			PNLog.i(LogFilter.SOCIAL, "Call Twitter unlink in SocialController");
			// Unlinking waits for a server response; the request's default manager listener,
			// wrapped in a null listener, completes it.
			twitterUnlink();
		} else if(service.equals("facebook")) {
			PNLog.i(LogFilter.SOCIAL, "Call Facebook unlink in SocialController");
			facebookUnlink();
		}
	}

	public void has_access_token(){
		String service = (String) request.getParams().get("service");
		if(service.equals("twitter")){
			PNLog.i(LogFilter.SOCIAL, "Call twitter has access token");
			twitterHasAccessToken();
		} else if(service.equals("facebook")) {
			PNLog.i(LogFilter.SOCIAL, "Call facebook has access token");
			facebookHasAccessToken();
		}
	}

	private void twitterUnlink(){
		request.waitForServerResponse();
		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.unlinkWithTwitter(new NullTwitterManagerListener(request.defaultManagerListener));
	}

	private void twitterHasAccessToken(){
		// The answer is the string "true" or "false", not a JSON boolean, depending on whether the
		// Twitter manager holds an access token.
		request.setAsOkWithObject((GarbevanController.getInstance().getTwitterManager().getAccessToken() != null) ? "true" : "false", "has_access_token");
	}

	private void facebookUnlink() {
		request.waitForServerResponse();
		try{
			// Facebook logout runs before the server unlink. Either step can throw, and the error
			// callback is then sent here at once with a fallback message when the exception has
			// none.
			FacebookManager.logout(GarbevanController.getInstance().getAppContext());
			GarbevanController.getInstance().unlinkFacebook(new NullFacebookManagerListener(request.defaultManagerListener));
		} catch (MalformedURLException e) {
			request.setAsError((e.getMessage() == null) ? "URL format is invalid." : e.getMessage());
			request.performCallback();
			e.printStackTrace();
		} catch (IOException e) {
			request.setAsError((e.getMessage() == null) ? "Network problem occurs in Facebook SDK." : e.getMessage());
			request.performCallback();
			e.printStackTrace();
		}
	}

	private void facebookHasAccessToken(){
		GarbevanController garbevan = GarbevanController.getInstance();
		// The result depends only on whether a Facebook key is stored in internal settings, and is
		// reported as a string.
		if(garbevan.getInternalSettings().getFacebookKey() == null) {
			request.setAsOkWithObject("false", "has_access_token");
		} else {
			request.setAsOkWithObject("true", "has_access_token");
		}
	}

}
