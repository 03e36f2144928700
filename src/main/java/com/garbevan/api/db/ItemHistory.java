/*
 * Keeps a local ledger of item quantity changes in the item_acquirements table and pushes unsent
 * changes to the server. Each local change inserts a row holding its delta, the resulting total
 * and a NULL revised_at. sendUnsentRecords sums the unsent deltas per item and sends one acquire
 * or consume request for each direction. On success it marks the covered rows revised with the
 * server's quantity, then looks again for rows added meanwhile. mSynchronizingWithServer lets one
 * send run at a time, synchronizingRecordId holds the highest row id each send covers, and failed
 * sends retry after a doubling delay.
 */
package com.garbevan.api.db;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.Item;
import com.garbevan.ItemOwnership;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.api.db.LocalDB.Command;
import com.garbevan.api.manager.ItemAcquireItemsListener;
import com.garbevan.api.manager.ItemConsumeItemsListener;
import com.garbevan.api.manager.ItemOwnershipListener;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * コインやチケットなどの個数を扱います。
 * コインをDBから読み出し/更新/保存など
 *
 * DBへの排他アクセス用のメソッドは synchronized 指定してあります。
 *
 */
public class ItemHistory  {
	
	/**
	 * Callbacks for one registered quantity change. A listener whose send fails gets onFailure and
	 * is queued again, so after a retry it can also get onMerged or onSuccess.
	 */
	public interface ChangeItemQuantityListener {
		/**
		 * 他のリクエストとまとめて処理された場合、または数量の変化がなかった場合にコールバックされます。
		 */
		void onMerged();

		/**
		 * アイテム個数の変更がサーバに適用された場合にコールバックされます。
		 * @param itemOwnerships サーバから返された最新の所持情報
		 */
		void onSuccess(List<ItemOwnership> itemOwnerships);
		
		/**
		 * アイテム個数の変更が失敗した場合にコールバックされます。
		 * @param error
		 */
		void onFailure(GarbevanError error);

	}
	
	/**
	 * Result of startSynchronizationWithServer. None of these is called when there is no
	 * controller, no active session, a guest user or no item manager.
	 */
	public interface syncServerListener {
		void onSuccess();

		void onFailure(GarbevanError error);

		void onException(Exception exn);
		
	}
	/**
	 * True while a send is in flight or a retry is waiting. It is set under the lock in
	 * sendUnsentRecords and cleared there when nothing is unsent, in sentRecord, or by the delayed
	 * retry. volatile so a clear made on the main looper is seen by other threads.
	 */
	private volatile boolean mSynchronizingWithServer;
	/**
	 * Created when the class loads; getInstance always returns this one object.
	 */
	private static ItemHistory mInstance = new ItemHistory();
	private static final String TABLENAME = "item_acquirements";
	/**
	 * Retry wait in seconds. It starts at 0, so the first failure waits 1 s and each further
	 * failure doubles it (2, 4, 8 s). sentRecord resets it to 1, so the first failure after a
	 * success waits 2 s.
	 */
	private int mRetryDelay;
	
	/**
	 * Maps an item id string to the highest row id that a send or server overwrite covers.
	 * updateQuantity revises only unsent rows with ids up to this value, so rows inserted while a
	 * request is in flight stay unsent for the next round. sentRecord replaces the whole map.
	 */
	private HashMap<String, Integer> synchronizingRecordId = new HashMap<String, Integer>();
	
	public static ItemHistory getInstance() {
		return mInstance;
	}
	
	/**
	 * PNMasterDataは必ずサーバと同期済みの状態だとする
	 * @param _listener
	 */
    public void startSynchronizationWithServer(final syncServerListener _listener) {
    	PNLog.d(LogFilter.DB, "Server Sync Start.");
    	// Unsent rows are pushed first. updateOwnerships later leaves any item that still has
    	// unsent rows at its local total.
    	sendUnsentRecords();
    	
    	// ユーザのアイテム所持を同期
    	final GarbevanController  socialCenter = GarbevanController.getInstance();
    	
    	if(socialCenter != null) {
    		if (GarbevanCore.getInstance().hasActiveSession()) {
    			// Guests return here without the listener being called.
    			if (socialCenter.isGuest()) {
    				return;
    			}
    			if(socialCenter.getItemManager() != null) {
    				socialCenter.getItemManager().itemOwnerships(new ItemOwnershipListener() {
    					
    					@Override
    					public void onSuccess(HashMap<String, ItemOwnership> itemOwnerships) {
    						// Applies the server totals to the ledger before reporting success.
    						// updateOwnerships also starts another send.
    						updateOwnerships(itemOwnerships);
    						_listener.onSuccess();
    					}
    					
    					@Override
    					public void onFailure(GarbevanError error) {
    						_listener.onFailure(error);
    					}
    					
    					@Override
    					public void onComplete() {
    						
    					}

						@Override
						public void onException(Exception exn) {
							_listener.onException(exn);
						}
    					
    					
    				});
    			}
    		}
    	}
    }
    
	/**
	 * 持っているアイテムの個数を返します。
	 */
	public long currentQuantityForItemId(String itemId) {
		// Reads the newest row's total for the current user; the result is 0 when the item has no
		// rows.
		GarbevanController  socialCenter = GarbevanController.getInstance();
		return currentQuantityForItemId(itemId, socialCenter.getCurrentUser().getUserId());
	}
	
	public long increaseOrDecreaseQuantityForItemId(final int itemId, long delta,
			ChangeItemQuantityListener listener) {
		synchronized (this) {
			if (listener != null) {
				PNLog.i(LogFilter.ITEM, "Register listener to mChangeItemQuantityListeners. ID:" + itemId + ":" + delta);
				// The listener is paired with its item id so that the send covering this item can
				// find it. It is added in the same locked block as the ledger insert.
				mChangeItemQuantityListeners.add(new Pair<Integer, ItemHistory.ChangeItemQuantityListener>(itemId, listener));
			}
			// Receives the new clamped total, not the delta, and this method returns that total.
			delta = increaseOrDecreaseQuantityForItemId(itemId, delta);
		}
		// Called outside the lock. It returns early if a send is already running; the new row then
		// waits for the follow-up round that sentRecord starts.
		sendUnsentRecords();
		return delta;
	}
	
	/**
	 * Listeners waiting for the send that covers their item. sendUnsentRecords moves them into a
	 * snapshot and clears this list; failed sends put theirs back.
	 */
	private ArrayList<Pair<Integer, ChangeItemQuantityListener>> mChangeItemQuantityListeners = new ArrayList<Pair<Integer, ChangeItemQuantityListener>>();
	
	/**
	 * Web API 等を使用して他手段で該当アイテムの情報を取得した場合
	 * @param itemOwnership
	 */
	public void updateOwnership(ItemOwnership itemOwnership) {
		GarbevanController garbevanController = GarbevanController.getInstance();
		int userId = garbevanController.getCurrentUser().getUserId();
		String itemId = itemOwnership.getItemId();
		List<Integer> ownItemIds = getOwnItemIds(userId);
		if (ownItemIds.contains(Integer.parseInt(itemId))) {
			List<Integer> unsentItemIds = getUnsentItemIds(userId);
			// With local rows and nothing unsent, the server value overwrites the newest row's
			// total. Recording the newest id as the bound makes updateQuantity's first update
			// touch nothing and its second update rewrite that row. Items with unsent rows keep
			// their local total until their send returns.
			if (!unsentItemIds.contains(Integer.parseInt(itemId))) {
				// 未送信のレコードがないのでサーバの数量で上書きする
				// 既に送られてしまったリクエストであるため、その後のリクエストに上書きしないように
				synchronizingRecordId.put(itemId, lastRecordIdForItemId(itemId, userId));
				updateQuantity(itemOwnership.getQuantity(), itemId, userId);
			}
		} else {
			// With no local rows yet, this inserts an already-revised row that holds the server
			// quantity as both delta and total, so it is never sent back.
			newItemWithId(itemId, itemOwnership.getQuantity(), userId);
		}
		
		Item item = Item.itemWithId(Integer.parseInt(itemId));
		if(item == null)return;
		
		if (item.isCoin()) {
			updateCoinQuantityAtItemID(item);
		}
	}

	/**
	 * APIにより所有アイテムの情報を取得した場合引数に渡します。
	 * @param ownerships 所持アイテムと個数のセット. itemIdとquantityのペア
	 */
	public void updateOwnerships(HashMap<String, ItemOwnership> ownerships) {
		GarbevanController garbevanController = GarbevanController.getInstance();
		int userId = garbevanController.getCurrentUser().getUserId();
		
		// 自分の持っているアイテムと、サーバの持つアイテム群を比較、同期
		List<Integer> ownedItems = getOwnItemIds(userId);
		// Both lists are read once, before the loop changes any rows.
		List<Integer> unsentItemIds = getUnsentItemIds(userId);
		// PNMasterDataからアイテム情報を取得して同期を走らせる
		for (Item item: MasterManager.getInstance().getItems()) {
			// Walks the catalog, not the server map, so server entries for items missing from
			// MasterManager are ignored.
			String itemId = item.getStringItemId();
			ItemOwnership ownership = ownerships.get(itemId);
			if (ownership != null) {
				 // サーバに持っているアイテムがlocalに保存されている場合
				if (ownedItems.contains(item.getItemId())) {
					if (!unsentItemIds.contains(item.getItemId())) {
						// 未送信のレコードがないのでサーバの数量で上書きする
						// 既に送られてしまったリクエストであるため、その後のリクエストに上書きしないように
						synchronizingRecordId.put(itemId, lastRecordIdForItemId(itemId, userId));
						updateQuantity(ownership.getQuantity(), itemId, userId);
					}
				} else {
					// localに保存されていなければ新規作成
					newItemWithId(itemId, ownership.getQuantity(), userId);
				}
			} else {
				// Items the server does not list are treated as held 0 times, but only when no
				// local change is waiting to be sent.
				if (!unsentItemIds.contains(item.getItemId())) {
					// サーバに所持情報がなく未送信のレコードもないので数量を0にする
					// 既に送られてしまったリクエストであるため、その後のリクエストに上書きしないように
					synchronizingRecordId.put(itemId, lastRecordIdForItemId(itemId, userId));
					updateQuantity(0, itemId, userId);
				}
			}
			
			if (item.isCoin()) {
				updateCoinQuantityAtItemID(item);
			}
		}
		// Pushes the items skipped above because they had unsent rows.
		sendUnsentRecords();
	}
	 
	/**
	 * Clamps the result to the range 0..max and rewrites the delta so that the stored delta
	 * matches the change actually applied. For example, holding 90 with a max of 100 and a delta
	 * of +20 stores delta 10 and total 100. Holding 3 with a delta of -5 stores delta -3 and total
	 * 0. With no Item found, no clamping is done; a negative max (no limit) has no upper bound.
	 */
	private long increaseOrDecreaseQuantityForItemId(final int _itemId, long delta) {
		final String itemId = String.valueOf(_itemId);
		GarbevanController  socialCenter = GarbevanController.getInstance();
		final int userId = socialCenter.getCurrentUser().getUserId();
		// The one-element array lets the anonymous command read the total. It starts as the newest
		// stored total plus delta, e.g. 7 + (-2) = 5.
		final long[] quantity = new long[] { currentQuantityForItemId(itemId, userId) + delta}; // 計算後の現在のクオンティティ
		
		// Max値
		Item item = socialCenter.getItem(itemId);
		if (item != null) {
			long maxQuantity = item.getMaxQuantity();
			
			// 現在の全体数量がMAX値を上回る場合は全体数量をMAX値に合わせる
			if (maxQuantity >= 0 && quantity[0] > maxQuantity) {
				delta = maxQuantity - currentQuantityForItemId(itemId);
				quantity[0] = maxQuantity;
			}
			// 現在の全体数量が0以下になる場合は全体数量を0にする
			if (quantity[0] < 0) {
				delta = 0 - currentQuantityForItemId(itemId); // 0に修正
				quantity[0] = 0;
			}
		}
		
		final long f_delta = delta;
		// The new row has revised_at NULL, so it counts as unsent. Its revised_quantity holds the
		// local total, so currentQuantityForItemId reflects the change before the server confirms
		// it.
		LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					SQLiteStatement statement =
							database.compileStatement("insert into " + TABLENAME
									+ " (created_at, user_id, item_id, quantity, revised_quantity) values (current_timestamp, ?, ?, ?, ?)");
					statement.bindLong(1, userId);
					statement.bindString(2, itemId);
					statement.bindLong(3, f_delta);
					statement.bindLong(4, quantity[0]);
					statement.execute();
					statement.close();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
		// Returns the clamped total, which the public overload passes to its caller.
		return quantity[0];
	}
	

	/**
	 * 最新のレコードから現在の個数を取得します
	 * @param itemId 取得したいアイテムのID
	 * @param userId 取得したいアイテムを持っているユーザのID
	 * @return
	 */
	private synchronized long currentQuantityForItemId(final String itemId, final int userId) {
		// The array lets the command pass back the value that is read once post returns. It stays
		// 0 when no row matches or the query throws.
		final long[] result = new long[1];
    	LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
		        Cursor cursor = null;
				try {
					// Orders by id descending, with the limit appended to the ORDER BY text, so
					// only the newest row for this user and item is returned.
					cursor = database.query(TABLENAME, new String[] { "revised_quantity" },
					        "user_id = ? and item_id = ?", new String[] { String.valueOf(userId), itemId },
					        null, null, "id desc LIMIT 1"); // id is max
					if (cursor.moveToNext()) {
						result[0] = cursor.getLong(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}
			}
		});
		return result[0];
	}
	
	private synchronized int getUnsentLastRecordIdAtItemId(final String itemId, final int userId) {
		// -1 means there is no unsent row; sendUnsentRecords skips items with that value.
		final int[] result = new int[] {-1};
		LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					// Unsent rows are those with revised_at NULL. The newest one's id bounds what
					// the coming send will revise.
					cursor = database.query(TABLENAME, new String[] { "id" },
					        "user_id = ? and item_id = ? and revised_at is NULL", new String[] { String.valueOf(userId), itemId },
					        null, null, "id desc LIMIT 1"); // id is max
					if (cursor.moveToNext()) {
						result[0] = cursor.getInt(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}
			}
		});
		return result[0];
	}
	
	/**
	 * もし未送信のレコードがあったら送信を試みます。
	 */
	private void sendUnsentRecords() {
		// Nothing is sent without a controller or an active session; the rows stay unsent for a
		// later call.
		final GarbevanController pnController = GarbevanController.getInstance();
		if ( pnController == null ) { 
			PNLog.w("GarbevanController hasn't started.");
			return;
		}
		if (! GarbevanCore.getInstance().hasActiveSession()) {
			PNLog.w("Active session is not found.");
			return;
		}
		
		synchronized (this) {
			// The check and the set share the lock, so two callers cannot both start a send.
			if (mSynchronizingWithServer) {
				PNLog.w("is synchronizing");
				return;
			}
			mSynchronizingWithServer = true; // 同時に複数の同期をさせないようにするフラグ
		}
		
		// Each map holds the summed unsent delta per item id. A positive sum goes to acquire, a
		// negative sum goes to consume as its absolute value, and zero goes to deny. For example,
		// deltas +5 and -2 give acquire 3, while +2 and -2 give deny 0 and need no server call.
		final HashMap<Integer, Long> denyRequests = new HashMap<Integer, Long>();
		final HashMap<Integer, Long> acquireRequests = new HashMap<Integer, Long>();
		final HashMap<Integer, Long> consumeRequests = new HashMap<Integer, Long>();
		ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners;
		synchronized (this) {
			int userId = pnController.getCurrentUser().getUserId();
			// Items missing from the catalog are never sent.
			for (Item item : MasterManager.getInstance().getItems()) {
				String itemId = item.getStringItemId();
				int latestRecordId = getUnsentLastRecordIdAtItemId(itemId, userId);
				if (latestRecordId != -1) {
					// ここのデータだけ同期する
					synchronizingRecordId.put(itemId, latestRecordId);
					long sumOfDeltaForItemId = sumOfDeltaForItemId(itemId, userId);
					if (sumOfDeltaForItemId > 0) {
						acquireRequests.put(Integer.valueOf(itemId), sumOfDeltaForItemId);
					} else if (sumOfDeltaForItemId < 0) {
						consumeRequests.put(Integer.valueOf(itemId), -sumOfDeltaForItemId);
					} else {
						denyRequests.put(Integer.valueOf(itemId), 0L);
					}
				}
			}
			// The pending listeners are snapshotted and cleared in the same locked block as the
			// scan. Listeners registered after that wait for the next round.
			changeItemQuantityListeners = new ArrayList<Pair<Integer, ChangeItemQuantityListener>>(mChangeItemQuantityListeners);
			mChangeItemQuantityListeners.clear();
		}
		
		// Deny runs first and removes its listeners from the snapshot. The acquire and consume
		// handlers then take the listeners for their own item ids.
		if ((denyRequests.size() > 0)) {
			notUpdateQuantity(denyRequests, changeItemQuantityListeners);
		}
		if (acquireRequests.size() > 0) {
			acquireQuantity(acquireRequests, changeItemQuantityListeners);
		}
		if (consumeRequests.size() > 0) {
			consumeQuantity(consumeRequests, changeItemQuantityListeners);
		}
		if (acquireRequests.size() == 0 && consumeRequests.size() == 0 && denyRequests.size() == 0) { 
			// 未送信のレコードがないので同期中フラグを戻す
			mSynchronizingWithServer = false;
		} else if (acquireRequests.size() == 0 && consumeRequests.size() == 0) {
			// With only deny entries, no server callback will arrive. sentRecord therefore runs
			// with an empty list to clear the flag and the record-id map and to start the next
			// round.
			sentRecord(new ArrayList<ItemOwnership>());
		}
	}
	/**
	 * Handles items whose unsent deltas cancel out. Their listeners get onMerged, and their unsent
	 * rows are marked revised with the local total, since nothing is sent for them.
	 */
	private void notUpdateQuantity(HashMap<Integer, Long> keys, ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners) {
		Iterator<Pair<Integer, ChangeItemQuantityListener>> iterator = changeItemQuantityListeners.iterator();
		
		while (iterator.hasNext()) {
			Pair<Integer, ChangeItemQuantityListener> pair = iterator.next();
			if (keys.containsKey(pair.first)) {
				pair.second.onMerged();
				iterator.remove();
			}
		}
		
		List<ItemOwnership> itemOwnerships = new ArrayList<ItemOwnership>();
		for (Integer itemId : keys.keySet()) {
			// The local total is cast to int for ItemOwnership.
			itemOwnerships.add(new ItemOwnership(String.valueOf(itemId), (int)currentQuantityForItemId(String.valueOf(itemId))));
		}
		
		// Coin items also update the current user's coin count.
		updateCoinQuantity(itemOwnerships);
		int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		for (ItemOwnership ownship : itemOwnerships) {
			updateQuantity(ownship.getQuantity(), ownship.getItemId(), userId);
		}
	}
	
	private void acquireQuantity(HashMap<Integer, Long> acquires, 
			ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners) {
		// Takes the listeners for these items out of the shared snapshot, so consumeQuantity does
		// not see them.
		final List<Pair<Integer, ChangeItemQuantityListener>> acquireListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>();
		Iterator<Pair<Integer, ChangeItemQuantityListener>> iterator = changeItemQuantityListeners.iterator();
		while (iterator.hasNext()) {
			Pair<Integer, ChangeItemQuantityListener> pair = iterator.next();
			if (acquires.containsKey(pair.first)) {
				iterator.remove();
				acquireListeners.add(pair);
			}
		}
		
		// itemIds and quantities are filled from the same entry walk, so index i of each list
		// describes the same item.
		List<Integer> itemIds = new ArrayList<Integer>(acquires.size());
		List<Long> quantities = new ArrayList<Long>(acquires.size());
		for (Map.Entry<Integer, Long> item : acquires.entrySet()) {
			itemIds.add(item.getKey());
			quantities.add(item.getValue());
		}
		GarbevanController.getInstance().getItemManager().acquireItems(itemIds, quantities, new ItemAcquireItemsListener() {

			@Override
			public void onFailure(GarbevanError error) {
				PNLog.w("Failed to synchronize with server. ErrorCode:"+error.code);
				sendFailure(error);
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onException(Exception exn) {
				PNLog.w("Failed to synchronize with server. Exception:"+exn.getMessage());
				sendFailure(new GarbevanError("", exn));
			}
			
			// Every listener of this request gets onFailure and then returns to the pending list,
			// so the retry round picks it up again. The rows stay unsent.
			private void sendFailure(GarbevanError error) {
				for(Pair<Integer, ChangeItemQuantityListener> pair: acquireListeners) {
					pair.second.onFailure(error);
				}
				mChangeItemQuantityListeners.addAll(acquireListeners);
				sentFailed();
			}

			@Override
			public void onSuccess(List<ItemOwnership> itemOwnerships) {
				PNLog.i(LogFilter.JUNIT, "acquireItems is success." + itemOwnerships.get(0).getQuantity() + ". acquireListeners size is " + acquireListeners.size());
				// (元々の要求の数からlistenerを取り出し）同期リクエストをマージし、箇所ごとのレスポンスを返す
				for (int i = 0; i < acquireListeners.size(); i++) {
					// The merged request gets one reply, so only the last listener receives the
					// ownerships. With listeners A, B and C, A and B get onMerged and C gets
					// onSuccess.
					if (i+1 == acquireListeners.size()) {
						// 最後のは返答を返す、その他はマージした旨を返す
						acquireListeners.get(i).second.onSuccess(itemOwnerships);
					} else {
						acquireListeners.get(i).second.onMerged();
					}
				}
				// Marks the covered rows revised with the server quantities and starts the next
				// round.
				sentRecord(itemOwnerships);
			}
			
		});
	}
	
	private void consumeQuantity(HashMap<Integer, Long> consumes, 
			ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners) {
		final List<Pair<Integer, ChangeItemQuantityListener>> consumeListeners = new ArrayList<Pair<Integer, ChangeItemQuantityListener>>();
		Iterator<Pair<Integer, ChangeItemQuantityListener>> iterator = changeItemQuantityListeners.iterator();
		while (iterator.hasNext()) {
			Pair<Integer, ChangeItemQuantityListener> pair = iterator.next();
			if (consumes.containsKey(pair.first)) {
				iterator.remove();
				consumeListeners.add(pair);
			}
		}
		
		// Mirrors acquireQuantity for negative net deltas; quantities hold the amount to remove as
		// a positive number.
		List<Integer> itemIds = new ArrayList<Integer>(consumes.size());
		List<Long> quantities = new ArrayList<Long>(consumes.size());
		for (Map.Entry<Integer, Long> item : consumes.entrySet()) {
			itemIds.add(item.getKey());
			quantities.add(item.getValue());
		}
		GarbevanController.getInstance().getItemManager().consumeItems(itemIds, quantities, new ItemConsumeItemsListener() {

			@Override
			public void onFailure(GarbevanError error) {
				PNLog.w("Failed to synchronize with server. ErrorCode:"+error.code);
				sendFailure(error);
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onException(Exception exn) {
				PNLog.w("Failed to synchronize with server. Exception:"+exn.getMessage());
				sendFailure(new GarbevanError("", exn));
			}
			
			// Same failure path as the acquire request: onFailure, re-queue, then a scheduled
			// retry.
			private void sendFailure(GarbevanError error) {
				for(Pair<Integer, ChangeItemQuantityListener> pair: consumeListeners) {
					pair.second.onFailure(error);
				}
				mChangeItemQuantityListeners.addAll(consumeListeners);
				sentFailed();
			}

			@Override
			public void onSuccess(List<ItemOwnership> itemOwnerships) {
				// アイテムの数が正常に変更されたことをすべてのリスナーに通達し、コールバックが必要な場合のみコールバック
				PNLog.i(LogFilter.JUNIT, "consumeItems is success. " + itemOwnerships.get(0).getQuantity() + ". consumeListeners size is " + consumeListeners.size());
				// (元々の要求の数からlistenerを取り出し）同期リクエストをマージし、箇所ごとのレスポンスを返す
				for (int i = 0; i < consumeListeners.size(); i++) {
					if (i+1 == consumeListeners.size()) {
						// 最後のは返答を返す、その他はマージした旨を返す
						consumeListeners.get(i).second.onSuccess(itemOwnerships);
					} else {
						consumeListeners.get(i).second.onMerged();
					}
				}
				// Same completion path as the acquire request.
				sentRecord(itemOwnerships);
			}
			
		});

	}
	
	/**
	 * 送信に成功したとき
	 * 送信したアイテムのレコードをサーバの数量で更新する
	 * @param itemOwnerships
	 */
	private void sentRecord(List<ItemOwnership> itemOwnerships) {
		// コインの数を更新する
		updateCoinQuantity(itemOwnerships);
		GarbevanController  socialCenter = GarbevanController.getInstance();
		int userId = socialCenter.getCurrentUser().getUserId();
		// A success resets the backoff, so the next failure doubles this to 2 s.
		mRetryDelay = 1;
		
		// 全リクエストの処理が終わり同期が終わったタイミングで残りのレコードを全体数量の値と同期させる
		// (同期がおきている最中に更新されたデータがあるため終了後）
		for (ItemOwnership ownship : itemOwnerships) {
			// Uses the synchronizingRecordId bound set when the send was built, so rows added
			// during the request keep revised_at NULL.
			updateQuantity(ownship.getQuantity(), ownship.getItemId(), userId);
		}
		mSynchronizingWithServer = false; // 同時に複数の同期をさせないようにするフラグ
		synchronizingRecordId = new HashMap<String, Integer>(); // 送信成功時に再度DBを見に行っても残っている場合は再度同期が必要
		// Looks again for unsent rows, such as those inserted while the request was in flight.
		sendUnsentRecords();
	}

	private void sentFailed() {
		// Reports each failure before scheduling the retry.
		GarbevanController.getInstance().sendReport("item sync failed.");
		if (mRetryDelay == 0) {
			mRetryDelay = 1;
		} else {
			mRetryDelay <<= 1;
		}
		// The flag stays true until the runnable runs, so other sends return early during the
		// wait. The runnable then clears it and resends all unsent rows, including new ones; the
		// first failure waits 1000 ms.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mSynchronizingWithServer = false;
				sendUnsentRecords();
			}
		 }, mRetryDelay * 1000);
	}

	private synchronized long sumOfDeltaForItemId(final String itemId, final int userId) {
		// Sums the delta column of every unsent row for this user and item; the sum is 0 when
		// there are none.
		final long[] sum = new long[] {0};
		LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
		        Cursor cursor = null;
				try {
					cursor = database.query(TABLENAME, new String[] { "quantity" },
					        "user_id = ? and item_id = ? and revised_at is NULL", new String[] { String.valueOf(userId), itemId },
					        null, null, null);
					while (cursor.moveToNext()) {
						sum[0] += cursor.getLong(0);
					}
					
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}
			}
		});
		
		return sum[0];
	}

	private synchronized List<Integer> getOwnItemIds(final int userId) {
        final List<Integer> result = new ArrayList<Integer>();
    	LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					// The distinct query lists each item id that has any row for the user once,
					// whether sent or not.
					cursor = database.query(true,TABLENAME, new String[] { "item_id" },
					        "user_id = ?", new String[] { String.valueOf(userId) },
					        null, null, null, null);
					while (cursor.moveToNext()) {
						result.add(cursor.getInt(0));
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally{
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}
			}
		});

		return result;
	}

	private synchronized List<Integer> getUnsentItemIds(final int userId) {
        final List<Integer> result = new ArrayList<Integer>();
    	LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					// Distinct item ids that still have at least one unsent row.
					cursor = database.query(true, TABLENAME, new String[] { "item_id" },
					        "user_id = ? and revised_at is NULL", new String[] { String.valueOf(userId) },
					        null, null, null, null);
					while (cursor.moveToNext()) {
						result.add(cursor.getInt(0));
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}
			}
		});

		return result;
	}

	private void newItemWithId(final String itemId, final long quantity, final int userId) {
    	LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					// revised_at is set at insert, so the row is never counted as unsent.
					SQLiteStatement statement =
							database.compileStatement("insert into " + TABLENAME
									+ " (created_at, user_id, item_id, quantity, revised_quantity, revised_at) values (current_timestamp, ?, ?, ?, ?, current_timestamp)");
					statement.bindLong(1, userId);
					statement.bindString(2, itemId);
					statement.bindLong(3, quantity);
					statement.bindLong(4, quantity);
					statement.execute();
					statement.close();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}

	/**
	 * Writes a total into the ledger in two steps, bounded by the item's entry in
	 * synchronizingRecordId.
	 */
	private void updateQuantity(final long quantity, final String itemId, final int userId) {
		// Without an entry the bound stays Integer.MAX_VALUE, so every unsent row of the item is
		// revised.
		final int[] recordId = new int[] {Integer.MAX_VALUE};
		if (synchronizingRecordId.containsKey(itemId)) {
			recordId[0] = synchronizingRecordId.get(itemId);
		} else {
			// 基本的に同期しに来る時は必ずはいっているはずなのでエラー
			PNLog.e("mSynchronozingRecordID does not contain " + itemId);
		}
    	LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					// In the first step every unsent row up to the bound gets the new total and a
					// revised_at, so it is no longer summed or sent.
					SQLiteStatement statement =
							database.compileStatement("UPDATE " + TABLENAME
									+ " SET revised_quantity = ?, revised_at = current_timestamp WHERE user_id = ? and item_id = ? and revised_at is NULL and id <= ?");
					statement.bindLong(1, quantity);
					statement.bindLong(2, userId);
					statement.bindString(3, itemId);
					statement.bindLong(4, recordId[0]);
					statement.execute();
					statement.close();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
		
		// revised_atを持っているデータを緒元数量と一致させたのち、一番最後のデータだけquantityと合わせる
		final int[] lastRecordId = new int[] {lastRecordIdForItemId(itemId, userId)};
		// The second step targets the newest row at or below the bound. Example: with bound 10,
		// rows 8 to 12 unsent and a server total of 50, rows 8 to 10 get 50 and row 10 is written
		// again, while rows 11 and 12 stay unsent with their local totals. With no newer rows, the
		// newest row holds 50, which currentQuantityForItemId then returns.
		if (lastRecordId[0] > recordId[0]) {
			lastRecordId[0] = recordId[0];
		}
    	LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					SQLiteStatement statement =
							database.compileStatement("UPDATE " + TABLENAME
									+ " SET revised_quantity = ?, revised_at = current_timestamp WHERE user_id = ? and item_id = ? and id = ?");
					statement.bindLong(1, quantity);
					statement.bindLong(2, userId);
					statement.bindString(3, itemId);
					statement.bindLong(4, lastRecordId[0]);
					statement.execute();
					statement.close();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}
	
	
	private synchronized int lastRecordIdForItemId(final String itemId, final int userId) {
		// Stays 0 when the item has no rows for this user or the query throws.
		final int[] result = new int[1];
		LocalDB.getInstance().post(new Command() {
			
			@Override
			public void execute(SQLiteDatabase database) {
		        Cursor cursor = null;
				try {
					// Returns the newest id whether or not that row was sent.
					cursor = database.query(TABLENAME, new String[] { "id" },
					        "user_id = ? and item_id = ?", new String[] { String.valueOf(userId), itemId },
					        null, null, "id desc LIMIT 1"); // id is max
					if (cursor.moveToNext()) {
						result[0] = cursor.getInt(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}
				
			}
		});
		return result[0];
	}
	
	/**
	 * コインサーバー情報を更新
	 * 一括更新用
	 */
	private void updateCoinQuantity(List<ItemOwnership> ownerships) {
		GarbevanController pnController = GarbevanController.getInstance();
		// When several coin items appear, the last one in the list sets the count.
		for(ItemOwnership ownership: ownerships) {
			Item item = pnController.getItem(ownership.getItemId());
			if (item.isCoin()) {
				pnController.getCurrentUser().setCoins(ownership.getQuantity());
			}
		}
	}
	/**
	 * コインサーバー情報を更新
	 * 単体更新用(現在は何もしない)
	 */
	private void updateCoinQuantityAtItemID(Item item) {
	}

}
