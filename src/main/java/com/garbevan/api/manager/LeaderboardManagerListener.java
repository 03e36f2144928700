/*
 * Leaderboard callback with one success method per request kind: three methods receive rank lists,
 * and the post method receives a single rank.
 */
package com.garbevan.api.manager;

import com.garbevan.Rank;

import java.util.List;

public interface LeaderboardManagerListener extends ManagerListener {
	public void onLeaderboardScoreSuccess(List<Rank> scores);
	public void onLeaderboardRankSuccess(List<Rank> scores);
	public void onLeaderboardLatestsSuccess(List<Rank> scores);
	public void onLeaderboardPostSuccess(Rank score);
}
