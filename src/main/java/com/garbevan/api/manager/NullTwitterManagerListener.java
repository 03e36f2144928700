/*
 * Twitter listener that discards link, unlink, post, graph import, login and verify results. Each
 * callback only forwards onComplete to a delegate when one exists.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONObject;

public class NullTwitterManagerListener extends NullManagerListener implements TwitterManagerListener {

	public NullTwitterManagerListener() {
		super(false);
	}
	public NullTwitterManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullTwitterManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onTwitterLinkSuccess(int code, String twitterAccount,
			String iconUrl, boolean isLinkTwitter, UserModel userModel) {
		delegateOnComplete();
	}

	@Override
	public void onTwitterUnlinkSuccess(UserModel userModel) {
		delegateOnComplete();
	}

	@Override
	public void onTwitterSaySuccess() {
		delegateOnComplete();
	}

	@Override
	public void onTwitterImportGraphSuccess() {
		delegateOnComplete();
	}

	/**
	 * The login token and secret are dropped here; a caller that needs them must supply its own
	 * listener.
	 */
	@Override
	public void onTwitterLoginSuccess(String token, String secret) {
		delegateOnComplete();
	}

	@Override
	public void onTwitterVerifySuccess(int code, String twitterAccount,
			String iconUrl, boolean isLinkTwitter, JSONObject result) {
		delegateOnComplete();
	}

}
