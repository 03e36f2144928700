package com.garbevan;

import com.garbevan.api.networklmpl.http.models.RankModel;
import com.garbevan.api.networklmpl.http.models.ScoreModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A score on a leaderboard, with its owner and, when built from a RankModel, its rank.
 */
public class Rank {

	/**
	 * -1 while unknown (a Rank built from a bare score has no rank).
	 */
	private int mRank = -1;
	/**
	 * -1 while unknown, like mRank.
	 */
	private int mTotal = -1;
	private long mScore;
	private User mUser;
	private int mLeaderboardId;
	private boolean mIsRanked;

	public Rank() {
	}

	public Rank(ScoreModel model) {
		setScoreModel(model);
	}

	public Rank(RankModel model) {
		this.mRank = model.value;
		this.mTotal = model.total;
		this.mIsRanked = model.is_ranked;
		// Without a score, the score stays 0 and the user stays null.
		if (model.score != null) {
			setScoreModel(model.score);
		}
		// Without a leaderboard, the id stays 0.
		if (model.leaderboard != null) {
			this.mLeaderboardId = model.leaderboard.id;
		}
	}

	private void setScoreModel(ScoreModel model) {
		this.mScore = model.value;
		// A score without a user leaves mUser null; toString then prints "null".
		if (model.user != null) {
			this.mUser = new User(model.user);
		}
	}

	/**
	 * Reads one "latests" element: the leaderboard from "leaderboard" ({"id"}) or "leaderboard_id",
	 * the score from "score" (an object with "value", or a number) or "value".
	 */
	public void setScoreForLatest(JSONObject json) throws JSONException {
		JSONObject leaderboard = json.optJSONObject("leaderboard");
		// optInt with no default gives 0 when both keys are missing.
		this.mLeaderboardId = leaderboard != null ? leaderboard.optInt("id") : json.optInt("leaderboard_id");
		JSONObject score = json.optJSONObject("score");
		// {"score":{"value":7}} gives 7, {"score":120} gives 120, {"value":5} gives 5, none of
		// them gives 0.
		this.mScore = score != null ? score.optLong("value") : json.optLong("score", json.optLong("value"));
	}

	public int getRank() {
		return mRank;
	}

	public int getTotal() {
		return mTotal;
	}

	public boolean isRanked() {
		return mIsRanked;
	}

	public long getScore() {
		return mScore;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public Rank setScore(long score) {
		this.mScore = score;
		return this;
	}

	public User getUser() {
		return mUser;
	}

	public int getLeaderboardId() {
		return mLeaderboardId;
	}

	@Override
	public String toString() {
		return String.format("Leaderboard:%d Rank:%d/%d Score:%d User:%s", mLeaderboardId, mRank, mTotal, mScore, mUser);
	}
}
