/*
 * Uploads a user's locally stored daily high scores to the server one record at a time, through
 * one shared instance. start marks the queue running and calls doNextStep, which reads the next
 * unsent record for the current user. sendDailyHighscoreOnLeaderboard posts that record, and its
 * success callback stores the result and calls doNextStep again, so records go out strictly in
 * sequence. The run ends in stop when no unsent record remains, the session is gone or a post
 * fails, and stop drops every registered listener.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.manager.NullLeaderboardManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

public class LocalLeaderboardUpSyncQueue {

	private static LocalLeaderboardUpSyncQueue mInstance = new LocalLeaderboardUpSyncQueue();
	/**
	 * While true, further start calls only register their listener and return, so at most one
	 * upload chain runs at a time.
	 */
	private boolean isRunning = false;
	// Key leaderboard ID, Value LeaderboardManagerListener
	private HashMap<Integer, LeaderboardManagerListener> listeners = new HashMap<Integer, LeaderboardManagerListener>();
	
	private LocalLeaderboardUpSyncQueue() {		
	}
	
	public static LocalLeaderboardUpSyncQueue getInstance() {
		return mInstance;
	}
	
	/**
	 * Posts one record; the success callback advances the queue, and a failed post ends the run,
	 * so the record stays unsent for the next start.
	 */
	private void sendDailyHighscoreOnLeaderboard(LeaderboardRecord dailyHighScore) {
		PNLog.d(LogFilter.DB, "Start DailyHighScore:" + dailyHighScore.score + " CommitScore:" + dailyHighScore.commitScore);

		final GarbevanController controller = GarbevanController.getInstance();
		final int leaderboardId = dailyHighScore.leaderboardId;
		long score = dailyHighScore.score;
		// In delta mode only the gain since the last commit is posted, e.g. score 1500 with
		// commitScore 1200 sends 300.
		if (dailyHighScore.isDelta) {
			score -= dailyHighScore.commitScore;
		}
		
		controller.getLeaderboardManager().post(score, leaderboardId, dailyHighScore.isDelta, new NullLeaderboardManagerListener() {
			@Override
			public void onLeaderboardPostSuccess(Rank userRank) {

				LocalLeaderboardDB localLeaderboardDB = LocalLeaderboardDB.getInstance();
				// Both writes use the score the server returned in the rank rather than the local
				// value.
				localLeaderboardDB.setSyncDateOnDailyHighScore(dailyHighScore, userRank.getScore());
				localLeaderboardDB.setSyncScore(userRank.getScore(), leaderboardId, userRank.getUser().getUserId());
				
				LeaderboardManagerListener listener = listeners.get(leaderboardId);
				if (listener != null) {
					listener.onLeaderboardPostSuccess(userRank);
				}
				
				doNextStep();
			}

			@Override
			public void onFailure(GarbevanError error) {
				// Listeners are told before stop runs, because stop clears the listener map.
				fireFailureEvent(error);
				stop();
			}

			@Override
			public void onException(Exception exn) {
				fireFailureEvent(new GarbevanError(null, exn));
				stop();
			}
		});
	}

	private void doNextStep() {
		if (!GarbevanCore.getInstance().hasActiveSession()) {
			// The user has logged out
			fireFailureEvent(GarbevanError.notLoggedInError);
			stop();
			return;
		}

		GarbevanController controller = GarbevanController.getInstance();
		LocalLeaderboardDB localLeaderboardDb = LocalLeaderboardDB.getInstance();
		LeaderboardRecord unsentDailyHighScore = localLeaderboardDb.getUnsentDailyHighscore(controller.getCurrentUser()
				.getUserId());
		if (unsentDailyHighScore != null) {
			PNLog.d(LogFilter.LEADERBOARDS, "has exist unsentDailyHighscore "+ unsentDailyHighScore.score);
			sendDailyHighscoreOnLeaderboard(unsentDailyHighScore);
		} else {
			PNLog.d(LogFilter.LEADERBOARDS, "hasn't exist unsentDailyHighscore... So call stop.");
			stop();
		}
	}

	/**
	 * Fire the failure event to all listeners.
	 */
	private void fireFailureEvent(GarbevanError error) {
		for(LeaderboardManagerListener listener : listeners.values()) {
			listener.onFailure(error);
		}
	}
	
	public void start(int index, LeaderboardManagerListener listener) {
		// The index serves as the leaderboard ID key, so this listener hears success only for that
		// leaderboard but hears every failure; a second listener with the same ID replaces the
		// first.
		listeners.put(index, listener);
		start();
	}

	public synchronized void start() {
		if (!isRunning) {
			isRunning = true;
			doNextStep();
		}
	}
	
	private synchronized void stop() {
		isRunning = false;
		listeners.clear();
	}
}
