/*
 * Carries one leaderboard's master data, filled either from a LeaderboardModel or through the
 * setters, and serialized with the server's keys. The format is held as a LeaderboardFormat enum
 * and converted to and from its "parser" name only at those two edges. Position is set only
 * through setPosition and is not read from the model.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.LeaderboardModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboard master data, built from the server's LeaderboardModel or from the offline plist
 * through the setters.
 */
public class Leaderboard implements JSONSerializable {

	private int mLeaderboardId;
	private String mName;
	private String mType;
	/**
	 * "max", "min" or "latest".
	 */
	private String mSortBy;
	private long mScoreBase;
	private String mMinVersion;
	private String mMaxVersion;
	/**
	 * Defaults to integer so that a Leaderboard built through the setters without setFormat still
	 * serializes a "parser" name.
	 */
	private LeaderboardFormat mFormat = LeaderboardFormat.LeaderboardFormatInteger;
	private boolean mByProgress;
	private boolean mIsTimed;
	private int mPosition;

	public Leaderboard() {
	}

	public Leaderboard(LeaderboardModel model) {
		this.mLeaderboardId = model.id;
		this.mName = model.name;
		this.mType = model.type;
		this.mSortBy = model.sort_by;
		this.mScoreBase = model.score_base;
		this.mMinVersion = model.min_version;
		this.mMaxVersion = model.max_version;
		// valueOfFormat falls back to LeaderboardFormatInteger for a null or unknown name, so the
		// model path never leaves mFormat null; only setFormat(null) can.
		this.mFormat = LeaderboardFormat.valueOfFormat(model.format);
		this.mByProgress = model.by_progress;
		this.mIsTimed = model.is_timed;
	}

	public int getLeaderboardId() {
		return mLeaderboardId;
	}

	public String getSortBy() {
		return mSortBy;
	}

	public LeaderboardFormat getFormat() {
		return mFormat;
	}

	public void setLeaderboardId(int leaderboardId) {
		this.mLeaderboardId = leaderboardId;
	}

	public void setSortBy(String sortBy) {
		this.mSortBy = sortBy;
	}

	public void setFormat(LeaderboardFormat format) {
		this.mFormat = format;
	}

	public void setMinVersion(String minVersion) {
		this.mMinVersion = minVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.mMaxVersion = maxVersion;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setScoreBase(long scoreBase) {
		this.mScoreBase = scoreBase;
	}

	/**
	 * Written with the server's keys, so LeaderboardModel reads it back; the format goes out under
	 * "parser".
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();
		try {
			hash.put("id", mLeaderboardId);
			hash.put("name", mName);
			hash.put("type", mType);
			hash.put("sort_by", mSortBy);
			hash.put("score_base", mScoreBase);
			hash.put("min_version", mMinVersion);
			hash.put("max_version", mMaxVersion);
			// The null check covers setFormat(null); in that case put with a null value leaves the
			// "parser" key out.
			hash.put("parser", mFormat != null ? mFormat.toString() : null);
			hash.put("by_progress", mByProgress);
			hash.put("is_timed", mIsTimed);
			hash.put("position", mPosition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}
}
