/*
 * Callbacks for the rematch flow: the confirmation dialog, the start, the decided result with its
 * peers, updates to joined users, unlock and a user leaving.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.Peer;
import com.garbevan.User;

import java.util.List;

/** リマッチを処理するクラスのみが持つべきインターフェイス */
public interface RematchListener {
	/** リマッチの確認ダイアログを表示するべきタイミングで呼び出されるメソッド */
	public void onShowRematchDialog();
	/** リマッチ開始のタイミングで呼び出されるメソッド */
	public void onRematchStart();
	/** リマッチ結果決定のタイミングで呼び出されるメソッド */
	public void onDecidedRematchResult(List<? extends Peer> peers);
	
	public void onUpdateJoinedUsers(List<User>users);
	public void onUnlock();
	
	public void onLeaveUser(User user);
	
}
