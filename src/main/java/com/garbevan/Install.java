/*
 * Holds a user's enrollment in one game as read from JSON. The constructor reads four optional
 * sub-objects, each only when its key holds an object, and toJSONObject writes back only the parts
 * that were present. The has-flags record whether each status was present, since the numeric
 * fields stay 0 either way. The copy constructor builds new Game and Grade objects for the copy.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.AchievementStatusModel;
import com.garbevan.api.networklmpl.http.models.GradeStatusModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's enrollment in one game: the game, achievement and grade status, and the coin
 * ownership. Read from and written to the "enrollment" object of a user.
 */
public class Install implements JSONSerializable {

	private Game mGame;
	/**
	 * Set only when "achievement_status" was an object. This keeps a status of 0 of 0 apart from
	 * no status at all.
	 */
	private boolean mHasAchievementStatus;
	private int mAchievementPoint;
	private int mAchievementTotal;
	private boolean mHasGradeStatus;
	private Grade mGrade;
	private int mGradePoint;
	/**
	 * null when the enrollment has no "coin_ownership".
	 */
	private ItemOwnership mCoinOwnership;

	/**
	 * Each status is present only when its key holds an object.
	 */
	public Install(JSONObject json) throws JSONException {
		JSONObject game = json.optJSONObject("game");
		if (game != null) {
			mGame = new Game(game);
		}
		// optJSONObject gives null both for a missing key and for a value that is not an object,
		// such as a string. Either way the status stays absent, its flag false and its numbers 0.
		JSONObject achievementStatus = json.optJSONObject("achievement_status");
		if (achievementStatus != null) {
			AchievementStatusModel model = new AchievementStatusModel(achievementStatus);
			mHasAchievementStatus = true;
			mAchievementPoint = model.achievement_point;
			mAchievementTotal = model.achievement_total;
		}
		JSONObject gradeStatus = json.optJSONObject("grade_status");
		if (gradeStatus != null) {
			GradeStatusModel model = new GradeStatusModel(gradeStatus);
			mHasGradeStatus = true;
			mGrade = model.grade;
			mGradePoint = model.grade_point;
		}
		JSONObject coinOwnership = json.optJSONObject("coin_ownership");
		if (coinOwnership != null) {
			mCoinOwnership = new ItemOwnership(coinOwnership);
		}
	}

	/**
	 * Copies the game and grade, so changes to the copy do not reach the source.
	 */
	public Install(Install another) {
		this.mGame = another.mGame != null ? new Game(another.mGame) : null;
		this.mHasAchievementStatus = another.mHasAchievementStatus;
		this.mAchievementPoint = another.mAchievementPoint;
		this.mAchievementTotal = another.mAchievementTotal;
		this.mHasGradeStatus = another.mHasGradeStatus;
		// The grade is copied by a round trip through JSON, because Grade reads back the same
		// three keys it writes. A null name stays null: put with null drops the key, and the
		// reader's default is null.
		this.mGrade = another.mGrade != null ? new Grade(another.mGrade.toJSONObject()) : null;
		this.mGradePoint = another.mGradePoint;
		this.mCoinOwnership = another.mCoinOwnership;
	}

	public Game getGame() {
		return mGame;
	}

	public boolean hasAchievementStatus() {
		return mHasAchievementStatus;
	}

	public int getAchievementPoint() {
		return mAchievementPoint;
	}

	public int getAchievementTotal() {
		return mAchievementTotal;
	}

	public boolean hasGradeStatus() {
		return mHasGradeStatus;
	}

	public Grade getGrade() {
		return mGrade;
	}

	public int getGradePoint() {
		return mGradePoint;
	}

	public ItemOwnership getCoinOwnership() {
		return mCoinOwnership;
	}

	/**
	 * Same layout that the JSON constructor reads.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();
		try {
			if (mGame != null) {
				hash.put("game", mGame.toJSONObject());
			}
			// Checks the flag rather than the values, so a present status whose numbers are zero
			// is still written out.
			if (mHasAchievementStatus) {
				JSONObject achievementStatus = new JSONObject();
				achievementStatus.put("achievement_point", mAchievementPoint);
				achievementStatus.put("achievement_total", mAchievementTotal);
				hash.put("achievement_status", achievementStatus);
			}
			if (mHasGradeStatus) {
				JSONObject gradeStatus = new JSONObject();
				gradeStatus.put("grade_point", mGradePoint);
				// A grade status without a grade is written with "grade_point" alone.
				if (mGrade != null) {
					gradeStatus.put("grade", mGrade.toJSONObject());
				}
				hash.put("grade_status", gradeStatus);
			}
			if (mCoinOwnership != null) {
				// Only the item id and quantity are written for the coin ownership.
				JSONObject coinOwnership = new JSONObject();
				coinOwnership.put("item_id", mCoinOwnership.getItemId());
				coinOwnership.put("quantity", mCoinOwnership.getQuantity());
				hash.put("coin_ownership", coinOwnership);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}
}
