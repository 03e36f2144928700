/*
 * Social-service listener that discards link, unlink and token results; each success only forwards
 * onComplete to a delegate when present.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.networklmpl.http.models.UserModel;

public class NullSocialServiceManagerListener extends NullManagerListener
		implements SocialServiceManagerListener {

	public NullSocialServiceManagerListener() {
		super(false);
	}
	public NullSocialServiceManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullSocialServiceManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onUnlinkSuccess(UserModel userModel) {
		delegateOnComplete();
	}

	@Override
	public void onLinkSuccess(UserModel userModel) {
		delegateOnComplete();
	}
	/**
	 * The tokens model is discarded; a delegate learns only that the call finished.
	 */
	@Override
	public void onTokensSuccess(TokensModel tokensModel) {
		delegateOnComplete();
	}

}
