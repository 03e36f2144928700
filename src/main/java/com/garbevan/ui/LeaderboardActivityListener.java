package com.garbevan.ui;

import com.garbevan.Leaderboard;
import com.garbevan.GarbevanError;

import java.util.List;

/**
 * Callback contract for fetching the leaderboard list; exactly one of the three callbacks reports
 * the result.
 */
public interface LeaderboardActivityListener {

	/**
	 * リーダーボード一覧を取得した際のコールバックを指定します。<br />
	 * <br />
	 * サーバーへのアクセスが成功した際、このコールバックが呼ばれます。<br />
	 * 
	 * @param leaderboards 取得されたリーダーボード一覧のリスト
	 */
	public void didGetLeaderboards(List<Leaderboard> leaderboards);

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
