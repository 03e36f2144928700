package com.garbevan.ui;

import com.garbevan.GarbevanError;
import com.garbevan.Room;

import java.util.List;

/**
 * Callback contract for a room search; only the callback that matches the outcome is called.
 */
public interface InternetMatchFindRoomListener {

	/**
	 * 対戦部屋の検索完了時のコールバックを指定します。<br />
	 * <br />
	 * サーバーへのアクセスが成功した際、このコールバックが呼ばれます。<br />
	 * 
	 * @param rooms 見つかった部屋のリスト
	 */
	public void onRoomFindResponse(List<Room> rooms);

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
