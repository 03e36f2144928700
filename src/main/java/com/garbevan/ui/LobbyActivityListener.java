package com.garbevan.ui;

import com.garbevan.Lobby;
import com.garbevan.GarbevanError;

import java.util.List;

/**
 * Callback contract for fetching the lobby list, reporting success, server failure or exception.
 */
public interface LobbyActivityListener {
	
	/**
	 * ロビー一覧を取得した際のコールバックを指定します。<br />
	 * <br />
	 * サーバーへのアクセスが成功した際、このコールバックが呼ばれます。<br />
	 * 
	 * @param lobbys 取得されたロビーのリスト
	 */
	public void didGetLobbys(List<Lobby> lobbys);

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
