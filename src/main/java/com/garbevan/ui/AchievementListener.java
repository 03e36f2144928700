package com.garbevan.ui;

import com.garbevan.Achievement;
import com.garbevan.GarbevanError;

import java.util.List;

/**
 * Callback contract for fetching unlocked achievements; each request ends in exactly one of the
 * success, failure or exception callbacks.
 */
public interface AchievementListener {

	/**
	 * 1回アクセス処理が終わった際のコールバックを指定します。<br />
	 * <br />
	 * @param gameId 対象となるバトルのゲームID
	 * @param achievements 対象となったゲームの獲得実績一覧
	 */
	public void onDidGetUnlockAchievements(String gameId, List<Achievement> achievements, int masterSize);

	/**
	 * サーバーエラーが発生したときのコールバックを指定します。<br />
	 * <br />
	 * @param error エラーオブジェクト
	 */
	public void onFailure(GarbevanError error);
	
	/**
	 * 例外処理が発生したときのコールバックを指定します。<br />
	 * <br />
	 * @param exception 発生した例外
	 */
	public void onException(Exception exception);
	
}
