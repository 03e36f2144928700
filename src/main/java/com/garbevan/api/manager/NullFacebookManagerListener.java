/*
 * Facebook listener that discards every result. Link, unlink, import, verify, post, login and
 * completion callbacks all just forward onComplete to a delegate when one exists, and do nothing
 * otherwise.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;
import com.garbevan.api.networklmpl.http.models.UserModel;

public class NullFacebookManagerListener extends NullManagerListener implements FacebookManagerListener {

	public NullFacebookManagerListener() {
		super(false);
	}
	public NullFacebookManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullFacebookManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onFacebookLinkSuccess(UserModel userModel) {
		delegateOnComplete();
	}

	@Override
	public void onFacebookUnlinkSuccess(UserModel userModel) {
		delegateOnComplete();
	}

	@Override
	public void onFacebookImportSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onFacebookVerifySuccess(String facebookId,
			String facebookAccount, String facebookToken, boolean isLinkFacebook) {
		delegateOnComplete();
	}

	@Override
	public void onFacebookPostCommentSuccess() {
		delegateOnComplete();
	}

	/**
	 * The error is dropped here: only a delegate's onComplete runs, unlike the inherited
	 * onFailure, which also forwards the error or logs it.
	 */
	@Override
	public void onFacebookFailure(GarbevanError error) {
		delegateOnComplete();
	}
	@Override
	public void onFacebookComplete() {
		delegateOnComplete();
	}

	@Override
	public void onFacebookLoginSuccess() {
		delegateOnComplete();
	}

    @Override
    public void onFacebookLoginFailure(String reason) {
        delegateOnComplete();
    }

    @Override
    public void onFacebookLoginCancel() {
        delegateOnComplete();
    }

}
