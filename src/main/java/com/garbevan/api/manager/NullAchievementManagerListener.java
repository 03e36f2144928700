/*
 * Achievement listener that discards unlock results: both success callbacks only pass completion
 * to a delegate, if one was given. Failures and exceptions follow the routing inherited from
 * NullManagerListener.
 */
package com.garbevan.api.manager;

import com.garbevan.Achievement;

import java.util.List;

public class NullAchievementManagerListener extends NullManagerListener implements AchievementManagerListener {

	/**
	 * With no delegate, failures are logged instead of going to the Garbevan listener.
	 */
	public NullAchievementManagerListener() {
		super(false);
	}
	/**
	 * true sends failures and exceptions to the Garbevan listener instead of the log.
	 */
	public NullAchievementManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullAchievementManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onAchievementUnlockSuccess(List<Achievement> unlockAchievements) {
		delegateOnComplete();
	}
	@Override
	public void onAchievementUnlocksSuccess(List<Achievement> unlockAchievements) {
		delegateOnComplete();
	}

}
