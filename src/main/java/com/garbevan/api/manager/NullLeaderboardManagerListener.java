/*
 * Leaderboard listener that discards fetched and posted ranks; each success only forwards
 * onComplete to a delegate, if one exists.
 */
package com.garbevan.api.manager;

import com.garbevan.Rank;

import java.util.List;

public class NullLeaderboardManagerListener extends NullManagerListener implements LeaderboardManagerListener {

	public NullLeaderboardManagerListener() {
		super(false);
	}
	public NullLeaderboardManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	/**
	 * A delegate hears only completion, never the rank lists or the posted rank.
	 */
	public NullLeaderboardManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onLeaderboardLatestsSuccess(List<Rank> response) {
		delegateOnComplete();
	}

	@Override
	public void onLeaderboardPostSuccess(Rank response) {
		delegateOnComplete();
	}

	@Override
	public void onLeaderboardRankSuccess(List<Rank> response) {
		delegateOnComplete();
	}

	@Override
	public void onLeaderboardScoreSuccess(List<Rank> response) {
		delegateOnComplete();
	}

}
