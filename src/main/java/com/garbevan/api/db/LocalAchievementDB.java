/*
 * Records which achievements each user has unlocked, in the unlocked_achievements table of the
 * local encrypted database, and reconciles that table with the server. Every read and write is a
 * Command passed to LocalDB.post, which runs it on the database thread and blocks until it
 * returns, so values the commands store in captured arrays and lists are filled by the time post
 * returns. startSynchronizationWithServer first reassigns rows kept under user id 0 to the current
 * user. It then fetches the server's unlocked list, inserts those ids locally, sends local-only
 * ids to the server and reports through a syncServerListener. Inserts happen only after
 * isAchievementUnlocked finds no row for the id and user pair.
 */
package com.garbevan.api.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.manager.NullAchievementManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.AchievementListener;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * 実績とユーザ情報をカプセル化するクラス。
 * unlocked_achievements 同期用の処理を持つ。
 */
public class LocalAchievementDB {

	/**
	 * The schema in LocalDBHelper gives this table no primary or unique key, so duplicate rows are
	 * kept out only by the existence checks in this class.
	 */
	private static final String TABLENAME = "unlocked_achievements";
	/**
	 * Created eagerly and holds no state of its own; every method needs LocalDB.initialize to have
	 * run, because LocalDB.getInstance returns the field that initialize sets.
	 */
	private static LocalAchievementDB mInstance = new LocalAchievementDB();

	public static LocalAchievementDB getInstance() {
		return mInstance;
	}

	/**
	 * 実績(Acheivement)のロック解除を確認する
	 * @param achievementId
	 * @param userId
	 * @return
	 */
	public synchronized boolean isAchievementUnlocked(final int achievementId, final int userId) {
		
		// One-element array so the anonymous command can write the answer; post waits for execute,
		// so reading result[0] afterwards sees it. It starts false, so a query error reports the
		// achievement as locked.
		final boolean[] result = new boolean[1];
		LocalDB.getInstance().post(new LocalDB.Command() {

			public void execute(SQLiteDatabase db) {
				Cursor cur = null;
				try {
					cur = db.query(TABLENAME, new String[] {"id"},
							"id = ? and user_id = ?",
							new String[] {String.valueOf(achievementId), String.valueOf(userId)}, null, null, null);
					// Any matching row counts as unlocked, so duplicate rows still give true.
					if (cur.moveToFirst()){
						result[0] = true;
					}
				} catch(SQLException e){
					e.printStackTrace();
				} catch(IllegalStateException e){
					e.printStackTrace();
				} finally {
					if (cur != null && !cur.isClosed()) {
						cur.close();
					}
				}
			}
		});
		
		return result[0];
	}

	/**
	 * ローカルDBに存在する解除した実績(achievement)のIDを、リストで取得する
	 * @param userId
	 * @return
	 */
	public synchronized ArrayList<Integer> getUnlockedAchievements(final int userId) {
		// Filled inside the command; a query error leaves it empty or holding only the ids read
		// before the failure.
		final ArrayList<Integer> unlockAchievementIds = new ArrayList<Integer>();
		
		LocalDB.getInstance().post(new LocalDB.Command() {
			
			public void execute(SQLiteDatabase db) {
				Cursor cur = null;
				try {
					// Sorted by id: stored rows 5, 2, 9 come back as [2, 5, 9].
					cur = db.query(TABLENAME, new String[] {"id"}, "user_id = ?", new String[] {String.valueOf(userId)}, null, null, "id");
					while(cur.moveToNext()){
						unlockAchievementIds.add(cur.getInt(0));
					}
				} catch(SQLException e){
					e.printStackTrace();
				} catch(IllegalStateException e){
					e.printStackTrace();
				} finally {
					if (cur != null && !cur.isClosed()) {
						cur.close();
					}
				}
			}
		});
		
		return unlockAchievementIds;
	}

	/**
	 * データベースエントリをあるユーザーID (oldUserId)から別のユーザーID (newUserId)に移行する
	 * そのユーザーIDに対してすでにエントリが存在しているかどうかをチェックする -- これもまた、エントリがすでに存在する場合は重複エントリの書き込みは避けるべき。
	 * 移行後、oldUserId のエントリをすべて削除する
	 * @param oldUserId
	 * @param newUserId
	 */
	public void changeUnlockOwner(final int oldUserId, final int newUserId)
			throws IllegalArgumentException {
		
		// With equal ids, nothing would be copied and the delete below would then remove all of
		// that user's rows.
		if (oldUserId == newUserId) {
			throw new IllegalArgumentException();
		}
		
		// 旧ユーザーに対する現在の達成状況を取得する
		ArrayList<Integer> achvemementIds = getUnlockedAchievements(oldUserId);
		
		// Copies only what the new user lacks: old {1, 2} and new {2} inserts just 1.
		for(int achvemementId : achvemementIds){
			if(!isAchievementUnlocked(achvemementId, newUserId)){
				unlockAchievement(achvemementId, newUserId);
			}
		}
		
		// localDBから旧ユーザーのエントリを削除する。
		LocalDB.getInstance().post(new LocalDB.Command() {
			
			public void execute(SQLiteDatabase db) {
				// Runs only after the copy loop, so the old rows are removed once their ids exist
				// under newUserId.
				db.beginTransaction();
	            try {
	                SQLiteStatement statement = db.compileStatement(
	                        "delete from "+  TABLENAME +" WHERE user_id = ?");
	                statement.bindLong(1, oldUserId);
	                statement.execute();
	                statement.close();
	                
	                // Without this mark, endTransaction rolls back. An SQLException skips it, so
	                // the old rows stay.
	                db.setTransactionSuccessful();
	            }
				catch (SQLException e){
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});
	}

	/**
	 * achievementIds リストにあるすべてのIDを解除する
	 * 存在しない場合、実績（Achievement）を作成する
	 * @param achievementIds
	 * @param userId
	 * @throws IllegalArgumentException
	 */
	public void unlockAchievements(final List<Integer> achievementIds, final int userId)
			throws IllegalArgumentException {
		
		// Null is rejected; an empty list inserts nothing.
		if (achievementIds == null) {
			throw new IllegalArgumentException("Invalid parameter is found. (achievementIds)");
		}

		for(int achievementId : achievementIds){
			unlockAchievement(achievementId, userId);
		}
	}
    
	/**
	 * 未解除の場合、実績をローカルDBで解除済みとして登録する
	 * @param achievementId 
	 * @param userId
	 */
	public void unlockAchievement(final int achievementId, final int userId){
		if(!isAchievementUnlocked(achievementId, userId)){
			LocalDB.getInstance().post(new LocalDB.Command() {
				
				public void execute(SQLiteDatabase db) {
	    			// New rows start with retry count and reason code 0. unlocked_at is not set,
	    			// so it stays null.
	    			ContentValues contentValues = new ContentValues();
	    			contentValues.put("id", achievementId);
	    			contentValues.put("retry_reason_code", 0);
	    			contentValues.put("retry_count", 0);
	    			contentValues.put("user_id", userId);
	    			db.insert(TABLENAME, null, contentValues);
				}
			});
		}
	}
	
	/**
	 * サーバー同期の完了通知を行うリスナーのインターフェイス
	 */
	public interface syncServerListener {
		
		/**
		 * サーバー同期の完了をアプリケーションに通知
		 */
		public void onSuccess();

		/**
		 * サーバー同期の失敗をアプリケーションに通知
		 * @param error
		 */
		public void onFailure(GarbevanError error);
		
		/**
		 * サーバー同期の中でエクセプションをアプリケーションに通知
		 * @param exception
		 */
		public void onException(Exception exception);
		
	}	
    
	/**
	 * サーバーと同期を取る（共有されるアプリケーションに特定ユーザーのデータを移動したとき）
	 */
	public void startSynchronizationWithServer(final syncServerListener _listener){
        User user = GarbevanController.getInstance().getCurrentUser();
		final int userId = user.getUserId();
		try {
			// Moves rows kept under user id 0 to the current user. If the current id is itself 0,
			// changeUnlockOwner throws, and the exception is printed and sync goes on.
			changeUnlockOwner(0, userId);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
        
		GarbevanController.getInstance().getUnlockedAchievements(user.getGameId(), new AchievementListener() {
			
			@Override
            public void onFailure(GarbevanError error) {
				PNLog.e("call onFailure : " + error.message);
                _listener.onFailure(error);
            }

			@Override
            public void onException(Exception exn) {
				PNLog.e("call onExceptoion. ");
				exn.printStackTrace();
                _listener.onException(exn);
            }

			@Override
			public void onDidGetUnlockAchievements(String gameId, List<Achievement> achievements, int remain) {

				ArrayList<Integer> serverUnlockedAchievementIds = new ArrayList<Integer>();
				
				for(Achievement achievement : achievements){
					PNLog.d(LogFilter.DB, "Unlocked Achievements id : " + achievement.getAchievementId());
					serverUnlockedAchievementIds.add(achievement.getAchievementId());
					// Inserted for the userId captured at the start, skipping ids already stored.
					getInstance().unlockAchievement(achievement.getAchievementId(), userId);
				}

				// The local list now includes the server ids, so only ids unique to the local
				// table are sent. Example: local [1, 2, 3] and server [2] sends [1, 3].
				sendUnsentAchievements(serverUnlockedAchievementIds);

				// Looks the current user up again and re-inserts the server ids. While that id
				// still equals userId, the ids inserted by the loop above are found and skipped.
				mergePreviousAchievements(serverUnlockedAchievementIds);
				
				// 合計実績ポイントをユーザーに設定する
				GarbevanController.getInstance().setLatestAchievementPointToUser();
                _listener.onSuccess();
			}
        }, 1);
	}
	
	/**
	 * ローカルにマイグレーションされる前に、すでに解除されている実績を同期
	 */
	private void mergePreviousAchievements(ArrayList<Integer> serverUnlockedAchievementIds){

        int userId = GarbevanController.getInstance().getCurrentUser().getUserId();

		// The count is compared after the loop, so the message is logged only when the loop added
		// rows: 3 before and 4 after logs once.
		int countBeforeMerge = getUnlockedAchievements(userId).size();
		for(int achievementId : serverUnlockedAchievementIds){
			unlockAchievement(achievementId, userId);
		}
		if(getUnlockedAchievements(userId).size() != countBeforeMerge){
            PNLog.e("Unlocked achievement merged.");
		}
	}
	
	
	/**
	 * ローカルDBに存在するが、サーバーには存在しない実績（Achievement）をサーバーに登録する
	 * @param unlockedAchievementIdsOnServer
	 */
	private void sendUnsentAchievements(ArrayList<Integer> unlockedAchievementIdsOnServer){
		
	    GarbevanController garbevanController = GarbevanController.getInstance();
        int userId = garbevanController.getCurrentUser().getUserId();
        
		List<Integer> unsentAchievementIds = new ArrayList<Integer>();
		ArrayList<Integer> allUnlockedAchievementIdsOnLocal = getUnlockedAchievements(userId);
		// サーバーから取得したリストに存在しない実績だけ送る (Merge)
		for(int achievementIdOnLocal : allUnlockedAchievementIdsOnLocal){
			if(!unlockedAchievementIdsOnServer.contains(achievementIdOnLocal)){
				unsentAchievementIds.add(achievementIdOnLocal);
			}
		}

		// 存在する場合は実績リストをサーバーに送る。
		// Straight to the manager: the controller's unlock skips ids already unlocked locally,
		// which all of these are.
		if(unsentAchievementIds.size() > 0){

		    // The outcome goes to NullAchievementManagerListener, and nothing here records or
		    // retries a failed send.
		    garbevanController.getAchievementManager().unlock(garbevanController.getCurrentUser(),
		            garbevanController.getHttpService(), unsentAchievementIds, new NullAchievementManagerListener());
		}
	}   
}
