/*
 * Carries out Twitter requests from the page: link, unlink, graph import, account switch and
 * verification. Each marks the request as waiting for a server response and then starts one
 * GarbevanController call whose listener later completes the request. Most calls use the request's
 * default manager listener. switch_account and verify override it to chain a second step or to
 * shape the response.
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.NullManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullTwitterManagerListener;
import com.garbevan.api.manager.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterController extends NativeController {

	public void link()
	{
		request.waitForServerResponse();
		Map<String, String> params = request.getParams();
		// Account and password are passed on as read from the parameters; either can be null if
		// missing.
		String account = params.get("account");
		String password = params.get("password");

		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.linkWithTwitter(account, password, new NullTwitterManagerListener(request.defaultManagerListener));
	}

	public void unlink()
	{
		request.waitForServerResponse();
		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.unlinkWithTwitter(new NullTwitterManagerListener(request.defaultManagerListener));
	}

	public void import_graph()
	{
		request.waitForServerResponse();

		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.importGraphOfTwitter(new NullTwitterManagerListener(request.defaultManagerListener));
	}

	public void switch_account()
	{
		request.waitForServerResponse();
		Map<String, String> params = request.getParams();
		String account = params.get("account");
		String password = params.get("password");

		final GarbevanController garbevan = GarbevanController.getInstance();
		// Login failures are answered here with the error message, or a fixed text when the error
		// is null. Successful login continues below instead of completing the request.
		garbevan.loginWithTwitter(account, password, new 	NullTwitterManagerListener(new NullManagerListener(false) {
			@Override
			public void onFailure(GarbevanError e) {
				request.setAsError((e == null) ? "happend error" : e.message);
				request.performCallback();
			}

			@Override
			public void onException(Exception e) {
				request.setAsError((e == null) ? "happend exception" : e.getMessage());
				request.performCallback();
			}
		}) {
			@Override
			public void onTwitterLoginSuccess(String token,
					String tokenSecret) {
				//switch_account
				garbevan.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceTwitter, token, tokenSecret, new NullSessionManagerListener(request.defaultManagerListener){
					
					@Override
					public void onFailure(GarbevanError e) {
						request.setAsError((e == null) ? "happend error" : e.message);
						request.performCallback();
					}

					@Override
					public void onException(Exception e) {
						request.setAsError((e == null) ? "happend exception" : e.getMessage());
						request.performCallback();
					}
					
				});
			}

		});

	}

	public void verify()
	{
		request.waitForServerResponse();

		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.verifyTwitter(new NullTwitterManagerListener(request.defaultManagerListener){
			// The response is {"status":"ok","user":...} with the user JSON from the verification.
			// The callback runs even if building it throws, and delegateOnComplete then follows.
			public void onTwitterVerifySuccess(int garbevanId, String username, String photoUrl, boolean isLinked, JSONObject jsonUser){
				JSONObject json = new JSONObject();
				try{
					json.put("status", "ok");
					json.put("user", jsonUser);

					request.response = json.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				request.performCallback();
				delegateOnComplete();
			}
		});
	}

}
