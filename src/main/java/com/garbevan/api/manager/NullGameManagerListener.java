/*
 * Game listener that ignores every fetched game resource, whether raw response strings, a Game or
 * a revision map. Each success callback only forwards onComplete to a delegate when one is
 * present.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;

import java.util.HashMap;

public class NullGameManagerListener extends NullManagerListener implements GameManagerListener {

	/**
	 * No delegate; failures are logged rather than passed to the Garbevan listener.
	 */
	public NullGameManagerListener() {
		super(false);
	}
	/**
	 * true routes failures and exceptions to the Garbevan listener; success callbacks then signal
	 * nothing, because no delegate is kept.
	 */
	public NullGameManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	/**
	 * The delegate gets onComplete after each success, and onFailure followed by onComplete on
	 * failure.
	 */
	public NullGameManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onGameAchievementsSuccess(String response) {
		delegateOnComplete();
	}

	@Override
	public void onGameLeaderboardsSuccess(String response) {
		delegateOnComplete();
	}

	@Override
	public void onGameLobbiesSuccess(String response) {
		delegateOnComplete();
	}

	@Override
	public void onGameCategoriesSuccess(String response) {
		delegateOnComplete();
	}

	@Override
	public void onGameItemsSuccess(String response) {
		delegateOnComplete();
	}

	@Override
	public void onGameGradesSuccess(String response) {
		delegateOnComplete();
	}

	@Override
	public void onGameMerchandisesSuccess(String response) {
		delegateOnComplete();
	}

	@Override
	public void onGameShowSuccess(Game games) {
		delegateOnComplete();
	}

	@Override
	public void onGameRevisionSuccess(HashMap<String, Integer> response) {
		delegateOnComplete();
	}

}
