package com.garbevan.ui;

import com.garbevan.GarbevanError;
import com.garbevan.Rank;

import java.util.List;

/**
 * Callback contract for high-score fetches: the ranking list and a single user rank come through
 * separate success callbacks.
 */
public interface LeaderboardHighScoreListener {
	
	/**
	 * リーダーボードハイスコアを取得した際のコールバックを指定します。<br />
	 * <br />
	 * サーバーへのアクセスが成功した際、このコールバックが呼ばれます。<br />
	 * 
	 * @param ranks 取得されたハイスコアランキングのリスト
	 */
	public void didGetScores(List<Rank> ranks);
	
	/**
	 * 指定ユーザーのリーダーボードランキングを取得した際のコールバックを指定します。<br />
	 * <br />
	 * サーバーへのアクセスが成功した際、このコールバックが呼ばれます。<br />
	 * 
	 * @param userRank 取得された指定ユーザーのランキング情報
	 */
	public void didGetUserRank(Rank userRank);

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
