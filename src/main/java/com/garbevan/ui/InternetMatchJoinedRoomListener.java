package com.garbevan.ui;

import com.garbevan.Membership;
import com.garbevan.GarbevanError;

import java.util.List;

/**
 * Callback contract for a joined internet match room: join, member list, leave, plus failure and
 * exception paths.
 */
public interface InternetMatchJoinedRoomListener {

	/**
	 * インターネット対戦部屋への参加が完了した際のコールバックを指定します。<br />
	 * <br />
	 * サーバーへのアクセスが成功した際、このコールバックが呼ばれます。<br />
	 */
	public void onJoined();
	
	/**
	 * インターネット対戦部屋の参加者リストを取得した際のコールバックを指定します。<br />
	 * <br />
	 * @param members 参加メンバーのリスト
	 */
	public void onGetRoomMembers(List<Membership> members);
	
	/**
	 * インターネット対戦部屋からの退出時のコールバックを指定します。<br />
	 * <br />
	 */
	public void onLeaveEnd();
	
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
