/*
 * User listener that ignores every user result, from profile updates and follow lists to search,
 * blocks and funnel steps. Each success only forwards onComplete to a delegate, if one was given.
 */
package com.garbevan.api.manager;

import com.garbevan.Install;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.UserModel;

import java.util.List;

public class NullUserManagerListener extends NullManagerListener implements UserManagerListener {

	public NullUserManagerListener() {
		super(false);
	}
	public NullUserManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullUserManagerListener(ManagerListener delegate) {
		// The delegate gets onComplete after any success, and onFailure then onComplete on
		// failure, never the user data.
		super(delegate);
	}

	@Override
	public void onUserUpdateSuccess(UserModel userModel) {
		delegateOnComplete();
	}

	@Override
	public void onUserSecureSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onUserFollowSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onUserUnFollowSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onUserFolloweesSuccess(List<User> followees) {
		delegateOnComplete();
	}

	@Override
	public void onUserFollowersSuccess(List<User> followers) {
		delegateOnComplete();
	}

	@Override
	public void onUserFindBySocialSuccess(List<User> users) {
		delegateOnComplete();
	}

	@Override
	public void onUserSearchSuccess(List<User> users) {
		delegateOnComplete();
	}

	@Override
	public void onUserShowSuccess(User user, List<Install> installs) {
		delegateOnComplete();
	}

	@Override
	public void onUserBlockeesSuccess(List<User> users) {
		delegateOnComplete();
	}

	/**
	 * The step id is discarded along with the rest of the result.
	 */
	@Override
	public void onUserTrackFunnelSuccess(String stepId) {
		delegateOnComplete();
	}

}
