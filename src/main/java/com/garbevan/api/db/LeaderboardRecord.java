package com.garbevan.api.db;

/**
 * One row of leaderboard_scores or leaderboard_dailyhighscores, as LocalLeaderboardDB reads it.
 */
public class LeaderboardRecord {
	/**
	 * Plain holder; fields are filled by LocalLeaderboardDB and carry no checks.
	 */
	public long recordId;
	public int leaderboardId;
	public int userId;
	public long score;
	public String scoreAt;
	public String dateKey;
	public boolean isDelta;
	public long commitScore;
	public String upSyncHash;
	public boolean isUpSynced;
}
