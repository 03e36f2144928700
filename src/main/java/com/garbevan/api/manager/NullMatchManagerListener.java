/*
 * Match listener that ignores find, start and finish results, forwarding only onComplete to a
 * delegate when present.
 */
package com.garbevan.api.manager;

import com.garbevan.Match;

public class NullMatchManagerListener extends NullManagerListener implements MatchManagerListener {

	public NullMatchManagerListener() {
		super(false);
	}
	/**
	 * With true, successes signal nothing because no delegate is kept.
	 */
	public NullMatchManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullMatchManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onMatchFindSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onMatchFinishSuccess(Match match) {
		delegateOnComplete();
	}

	@Override
	public void onMatchStartSuccess(Match match) {
		delegateOnComplete();
	}

}
