/*
 * Keeps a local record of leaderboard scores in an SQLCipher database and syncs it with a server.
 * It uses two tables: leaderboard_scores holds one row per posted or downloaded score, and
 * leaderboard_dailyhighscores holds per-day entries that wait for upload until up_sync_at is set.
 * postScore works out the new best score from the newest local row and writes it to both tables.
 * It then hands off to LocalLeaderboardUpSyncQueue, whose later calls use getUnsentDailyHighscore
 * and setSyncDateOnDailyHighScore. startSynchronizationWithServer moves ownerless records to the
 * current user, downloads server scores and starts the same queue. Every database step runs as a
 * LocalDB.Command passed to post, and most public methods lock this single instance.
 */
package com.garbevan.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.garbevan.Leaderboard;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.User;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * One shared instance, reached through getInstance; its synchronized methods and postScore's
 * synchronized block all lock this object.
 */
public class LocalLeaderboardDB {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static LocalLeaderboardDB mInstance = new LocalLeaderboardDB(); 
	public static LocalLeaderboardDB getInstance() { 
		return mInstance;
	}
    
	/**
	 * Looks at delta rows (delta = 1) for this user and leaderboard that are not yet uploaded and
	 * whose id is at most recordId. Returns 0 when no row matches or the query throws.
	 */
	public synchronized int sumOfUnsentCommitDeltasOnLeaderboard(final Leaderboard leaderboard, final int userId, final int recordId) {
		// A one-element array lets the anonymous command write a value that this method reads once
		// post returns, so the method relies on the command having run by then.
		final int[] result = new int[1];
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query("leaderboard_scores", 
						new String[] {"score"},
						"user_id = ? and leaderboard_id = ? and up_sync_at is null and delta = 1 and id <= ?",
						new String[] { String.valueOf(userId), String.valueOf(leaderboard.getLeaderboardId()), String.valueOf(recordId) }, 
						null, null, null);
				
					// Only the score column of the first row returned is read. The query gives no
					// ordering, so with several matches the row chosen is up to SQLite.
					if (cursor.moveToNext()) {
						result[0] = cursor.getInt(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}	
			}
		});
		return result[0];
	}
	
	/**
	 * Uses the current user's id; getCurrentUser must return a non-null user here.
	 */
	public boolean hasUnsentAbsoluteScoreCommitOnLeaderboard(Leaderboard leaderboard) {
		User currentUser = GarbevanController.getInstance().getCurrentUser();
		return hasUnsentAbsoluteScoreCommitOnLeaderboard(leaderboard, currentUser.getUserId());
	}
	
	/**
	 * True when at least one absolute (delta = 0) score row for this user and leaderboard still
	 * has no up_sync_at. False on no rows or on a query error.
	 */
	public boolean hasUnsentAbsoluteScoreCommitOnLeaderboard(final Leaderboard leaderboard, final int userId) {
		final boolean[] result = new boolean[1];
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query("leaderboard_scores", 
						new String[] { "id" },
						"user_id = ? and leaderboard_id = ? and up_sync_at is null and delta = 0",
						new String[] { String.valueOf(userId), String.valueOf(leaderboard.getLeaderboardId()) }, 
						null, null, null);
				
					while (cursor.moveToNext()) {
						result[0] = true;
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}					
			}
		});
		return result[0];
	}
	
	/**
	 * Marks the newest leaderboard_scores row for this leaderboard and user as uploaded, storing
	 * score as its revised_score. The SELECT and UPDATE share one transaction.
	 */
	public synchronized void setSyncScore(final long score, final int leaderboardId, final int userId) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				boolean isCursorReleased = false;
				database.beginTransaction();				
				try {
					cursor = database.rawQuery("select id from leaderboard_scores where leaderboard_id = ? and user_id = ? order by id desc limit 1",
						new String[] {String.valueOf(leaderboardId), String.valueOf(userId)});
					
					long recordId;
					if (cursor.moveToNext()) {
						recordId = cursor.getLong(0);
					} else {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						return;
					}

					cursor.close();		// Close the cursor before compiling the statement.
					cursor = null;
					isCursorReleased = true;
					// The update also requires the row's raw score to equal the given score. If
					// the newest row holds a different value, no row changes and the transaction
					// still commits.
					SQLiteStatement statement = database.compileStatement("UPDATE leaderboard_scores SET revised_score = ? , " +
							 "up_sync_at = current_timestamp " +
		 					 "WHERE user_id = ? and leaderboard_id = ? and score = ? and id = ?");
					
					statement.bindLong(1, score);
					statement.bindLong(2, userId);
					statement.bindLong(3, leaderboardId);
					statement.bindLong(4, score);
					statement.bindLong(5, recordId);
					
					statement.execute();
					statement.close();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					// The flag and the nulled cursor keep the finally block from closing a cursor
					// that was already closed before the statement was compiled.
					if (!isCursorReleased 
						&& cursor != null 
						&& !cursor.isClosed()) {
							cursor.close();
					}
					database.endTransaction();
				}	
			}
		});
	}

	/**
	 * Returns each leaderboard id that has at least one daily row for this user with no
	 * up_sync_at, with no repeats. The list is empty when none exist or the query fails.
	 */
	public synchronized ArrayList<Integer> getUnsentDailyHighScoresIds(final int userId) {
		final ArrayList<Integer> result = new ArrayList<Integer>();
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query("leaderboard_dailyhighscores", new String[] { "distinct leaderboard_id"}, 
							"up_sync_at is null and user_id = ?", 
							new String[] { String.valueOf(userId) },
							null, null, null);
					while (cursor.moveToNext()) {
						result.add(cursor.getInt(0));
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}			
				}
			}
		});
		return result;
	}

	/**
	 * Gives the newest leaderboard_scores row (highest id) for the user, or a default record with
	 * recordId 0 when there is none.
	 */
	public synchronized LeaderboardRecord getCurrentScoreOnLeaderboard(final Leaderboard leaderboard, final int userId) {
		final LeaderboardRecord result = new LeaderboardRecord();
		// Sentinels for "no score yet": -1 for "max" boards and Integer.MAX_VALUE - 1 for "min"
		// boards. Any other sort order keeps LeaderboardRecord's own default score.
		if (leaderboard.getSortBy().equals("max")) {
			result.score = -1;
		} else if (leaderboard.getSortBy().equals("min")) {
			result.score = Integer.MAX_VALUE - 1;	
		}
		result.recordId = 0;
		result.leaderboardId = leaderboard.getLeaderboardId();
		result.userId = userId;
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				
				try {
					// revised_score is read rather than score, so the value reflects server
					// revisions and best-so-far values. The LIMIT is passed inside the order-by
					// argument.
					cursor = database.query("leaderboard_scores", new String[] {"revised_score", "id"} , 
							"user_id = ? and leaderboard_id = ?", 
							new String[] {String.valueOf(userId), String.valueOf(leaderboard.getLeaderboardId())}, 
							null, null, "id desc limit 1");
			
					if (cursor.moveToFirst()) {
						result.score = cursor.getLong(0);
						result.recordId = cursor.getLong(1);
						result.leaderboardId = leaderboard.getLeaderboardId();
						result.userId = userId;
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}							
			}
		});
		return result;
	}
	
	/**
	 * Returns the oldest (lowest id) daily row for this user still lacking up_sync_at, or null
	 * when every row has been uploaded or the query fails.
	 */
	public synchronized LeaderboardRecord getUnsentDailyHighscore(final int userId) {
		final LeaderboardRecord[] result = new LeaderboardRecord[1];
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query("leaderboard_dailyhighscores", 
						new String[] {"score", "id", "scored_at", "date_key", "delta", "up_sync_hash" , "commit_score", "leaderboard_id"}, 
						"user_id = ? and up_sync_at is null",
						new String[] {String.valueOf(userId)}, 
						null, null, "id asc limit 1");
					if (cursor.moveToNext()) {
						result[0] = new LeaderboardRecord();
						result[0].score = cursor.getLong(0);
						result[0].recordId = cursor.getLong(1);
						result[0].scoreAt = cursor.getString(2);
						result[0].dateKey = cursor.getString(3);
						result[0].isDelta = (cursor.getInt(4) == 1 ? true : false);
						result[0].upSyncHash = cursor.getString(5);
						result[0].commitScore = cursor.getLong(6);
						result[0].leaderboardId = cursor.getInt(7);
						result[0].userId = userId;
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}							
				}
			}
		});
		return result[0];
	}
	
	/**
	 * Marks one daily row as uploaded and stores the server's result as its revised_score.
	 */
	public void setSyncDateOnDailyHighScore(final LeaderboardRecord synchronizedScore, final long result) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {				
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement("UPDATE leaderboard_dailyhighscores SET up_sync_at = current_timestamp, revised_score = ? WHERE id = ?");
					statement.bindLong(1, result);
					statement.bindLong(2, synchronizedScore.recordId);
					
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
		// Runs as a separate command after the update, so it runs even if the update threw. The
		// downloaded row gets a higher id than earlier rows, making result the value
		// getCurrentScoreOnLeaderboard sees next.
		insertDownloadedScoreToLeadrboard(synchronizedScore.leaderboardId, synchronizedScore.userId, result);
	}
	
	/**
	 * Deletes daily rows for this leaderboard across all users, not just the current one.
	 */
	public void deleteLeaderboardRecordsOnDailyHighScore(final int leaderboardId) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement("DELETE FROM leaderboard_dailyhighscores " +
							 "WHERE leaderboard_id = ?");
					statement.bindLong(1, leaderboardId);					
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
	 * Returns the best score now held locally, or -1 when the leaderboard is unknown or tmpScore
	 * is 0. Each exit calls the listener, either directly or through the upload queue started at
	 * the end.
	 */
	public long postScore(final long tmpScore, final int leaderboardId, final int userId, final boolean delta, final LeaderboardManagerListener listener) {
		long result = -1;
		Leaderboard leaderboard = GarbevanController.getInstance().getLeaderboard(leaderboardId);
		long tmpHighScore = -1;
		boolean isInsertDailyHighScore = false;
		// A tmpScore of 0 also lands in the "leaderboard_notfound" failure branch below.
		if (null != leaderboard && tmpScore != 0) {
			synchronized (this) {
				LeaderboardRecord lastRecord = getCurrentScoreOnLeaderboard(leaderboard, userId);
					
				PNLog.d(LogFilter.DB, "CurrentScore:" + lastRecord.score);
							
				// Clamps the "max" sentinel -1 to 0. For example, a first delta of +5 on an empty
				// "max" board gives score 5.
				if (lastRecord.score < 0){
					lastRecord.score = 0;
				}
				
				result = lastRecord.score;
				// Deltas must move in the board's direction: a negative delta on "max" or a
				// positive one on "min" is rejected. In that case nothing is stored and the
				// clamped current score is returned.
				if (delta && (leaderboard.getSortBy().equals("max") && tmpScore < 0
					|| leaderboard.getSortBy().equals("min") && tmpScore > 0
					)) {
					String msg = "";
					if (tmpScore < 0) {
						msg = "Tried to decrease score on acsending ordered leaderboard.";
					}
					if (tmpScore > 0) {
						msg = "Tried to increase score on descending oredered leaderboard.";						
					}
					PNLog.w("Illegal Score:" + tmpScore + ". " + msg);
					listener.onFailure(new GarbevanError(null, -1, "invalid_parameter", "invalid_incremental", msg));
					return result;
				}
				
				// The delta is added to the newest revised_score; an absolute score replaces it.
				long score;
				if (delta) {
					score = lastRecord.score + tmpScore;
				} else {
					score = tmpScore;
				}
				
				tmpHighScore = score;
				// Keeps the previous best when the new score is worse. For example, on "max" with
				// last 100 and absolute 80, tmpHighScore stays 100; on "min" a last value of 0
				// counts as no score.
				if (leaderboard.getSortBy().equals("max") && score < lastRecord.score
						|| leaderboard.getSortBy().equals("min") && lastRecord.score != 0 &&
							score > lastRecord.score) {
					tmpHighScore = lastRecord.score;
				}
	
				PNLog.d(LogFilter.DB, "Score: " + tmpScore + ". tmpScore:" + score + ". tmpHighScore:" + tmpHighScore + ". ");
				
				result = tmpHighScore;
				// The score column receives the raw input (the delta itself for delta posts),
				// while commit_score and revised_score receive the best value.
				insertNewScore(leaderboardId, userId, tmpScore, tmpHighScore, delta);
				
				// Day key in GMT, so "today" rolls over at UTC midnight rather than local
				// midnight.
				String keyForToday = getDateKey(new Date());
				LeaderboardRecord dailyHighestLeaderBoard = getHighestLeaderboardAtDate(keyForToday, leaderboardId, userId);
				if (null == dailyHighestLeaderBoard) {
					PNLog.d(LogFilter.DB, "Garbevan hasn't saved high score since today.");
					isInsertDailyHighScore = true;
				} else {
					PNLog.d(LogFilter.DB, "Garbevan has saved high score. Score:" + dailyHighestLeaderBoard.score + " Delta:" + dailyHighestLeaderBoard.isDelta);
					
					// A daily row is added in every case except one: both the new post and today's
					// newest daily row are absolute, and the new score is not better.
					if (delta && dailyHighestLeaderBoard.isDelta) {
						isInsertDailyHighScore = true;
					} else if (!delta && !dailyHighestLeaderBoard.isDelta)  {
						// "latest" boards always accept the newer absolute score. For example, on
						// "max" with today's row at 120, a new 110 is not inserted.
						if ( (leaderboard.getSortBy().equals("max") && score > dailyHighestLeaderBoard.score) ||
							 (leaderboard.getSortBy().equals("min") && score < dailyHighestLeaderBoard.score) ||
							  leaderboard.getSortBy().equals("latest") ) {
							isInsertDailyHighScore = true;	
						} else {
							// No daily row is added for a score that does not beat today's, so
							// success is reported locally and the upload queue is not started.
							listener.onLeaderboardPostSuccess(new Rank().setScore(tmpHighScore));
							return result;							
						}
					} else if (delta && !dailyHighestLeaderBoard.isDelta) {
						isInsertDailyHighScore = true;
					} else if (!delta && dailyHighestLeaderBoard.isDelta) {
						isInsertDailyHighScore = true;
					}					
				}
				
				if (isInsertDailyHighScore) {
					// commit_score starts at 0 and tmpScore is stored as given, so delta rows keep
					// the increment, not the total.
					insertDailyHighscore(tmpScore, 0, delta, keyForToday, leaderboardId, userId);
				}

				// Without an active session, or for a guest user, the rows stay pending locally
				// and success is reported at once.
				if (!GarbevanCore.getInstance().hasActiveSession()) {
					listener.onLeaderboardPostSuccess(new Rank().setScore(tmpHighScore));
					return result;					
				}

				if (GarbevanController.getInstance().getCurrentUser().isGuest()) {
					listener.onLeaderboardPostSuccess(new Rank().setScore(tmpHighScore));
					return result;
				}
			} 
			
			
			PNLog.d(LogFilter.DB, "Call LocalLeaderobardUpSyncQueue::start. Leaderboard ID:" + String.valueOf(leaderboardId));
			// Runs outside the lock, after the rows are written; from here the queue is given the
			// listener.
			LocalLeaderboardUpSyncQueue.getInstance().start(leaderboardId, listener);				
		} else {
			listener.onFailure(new GarbevanError(null, -1, "invalid_parameter", "leaderboard_notfound", "Leaderboard is not found"));		
		}
		return result;
	}
	
	/**
	 * Callback for startSynchronizationWithServer, called from the fetch listener's result.
	 */
	public interface syncServerListener {
	    void onSuccess();
	    void onFailure(GarbevanError error);
	}
	
	/**
	 * The current user must be non-null here.
	 */
	public void startSynchronizationWithServer(final syncServerListener _listener) {
		GarbevanController controller = GarbevanController.getInstance();
		final User currentUser = controller.getCurrentUser();
		final int userId = currentUser.getUserId();
		changeRecordOwnerFrom(-1, userId); // reassign records stored without a user ID (-1) to the current user.
		
		List<Integer> leaderboardIdsWithUnsentRecords = getUnsentDailyHighScoresIds(userId);	// retrieve every leaderboard IDs whose highest record are unsynced.
		// Leaderboards with pending daily rows are left out of the download, so their newest local
		// row stays the locally posted score.
		ArrayList<Integer> leaderboardIdWithNoUnsentRecords = new ArrayList<Integer>();
		
		for (Leaderboard leaderboard: controller.getAllLeaderboards()) {
			if (!leaderboardIdsWithUnsentRecords.contains(leaderboard.getLeaderboardId())) {	// retrieve leaderboard IDs that have no unsent daily high scores.
				leaderboardIdWithNoUnsentRecords.add(leaderboard.getLeaderboardId());
			}
		}
		
		// Only the fetch listener calls _listener, so _listener's success or failure follows the
		// fetch result.
		controller.fetchLatestLeaderboardsScore(leaderboardIdWithNoUnsentRecords,
				new Garbevan.FetchLatestLeaderboardsScoreListener() {
					public void onSuccess(List<Rank> ranks) {
						for (Rank rank: ranks) {
							int leaderboardId = rank.getLeaderboardId();
							long downloadedScore = rank.getScore();
							
							long latestScoreInDb = getLatestDownloadedScore(leaderboardId, userId);
							// Inserts only when the server value differs from the last downloaded
							// one, so repeated syncs do not pile up identical rows. For example,
							// local 50 and server 70 adds a row of 70. Because an empty history
							// reads as 0, a downloaded 0 is never inserted first.
							if (latestScoreInDb != downloadedScore) {
								insertDownloadedScoreToLeadrboard(leaderboardId, userId, downloadedScore);	
							}
						}
						_listener.onSuccess();
					}
					
					public void onFailure(GarbevanError error) {
						_listener.onFailure(error);
					}
		});
		// Starts the upload queue for all pending rows, whatever the fetch result.
		LocalLeaderboardUpSyncQueue.getInstance().start();


	}
	//
	// Private methods
	//
	private String getDateKey(Date date) {
		// Builds a yyyy/MM/dd key for the given instant in GMT; postScore uses it as date_key.
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(tz);		
		cal.setTime(date);
		return (String) DateFormat.format("yyyy/MM/dd", cal);
	}
	
	/**
	 * Returns the newest daily row for this user, leaderboard and day key, or null.
	 */
	private synchronized LeaderboardRecord getHighestLeaderboardAtDate(final String dateKey, final int leaderboardId, final int userId) {
		final LeaderboardRecord[] result = new LeaderboardRecord[1];
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;				
				try {
					// The ORDER BY and LIMIT are written into the selection string itself, since
					// the orderBy argument is null.
					cursor = database.query("leaderboard_dailyhighscores", 
							new String[] {"score", "delta", "up_sync_hash", "up_sync_at", "commit_score", "id"} , 
							"user_id = ? and leaderboard_id = ? and date_key = ? order by id desc limit 1", 
							new String[] {String.valueOf(userId), String.valueOf(leaderboardId), dateKey}, 
							null, null, null);
					if (cursor.moveToFirst()) {
						result[0] = new LeaderboardRecord();
						result[0].score = cursor.getLong(0);
						result[0].isDelta = (cursor.getInt(1) == 1 ? true: false);
						result[0].leaderboardId = leaderboardId;
						result[0].userId = userId;
						result[0].upSyncHash = cursor.getString(2);
						// isUpSynced is derived only from whether up_sync_at is set.
						result[0].isUpSynced = !cursor.isNull(3);
						result[0].commitScore = cursor.getLong(4);
						result[0].recordId = cursor.getLong(5);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();		
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}										
				}				
			}
		});
		return result[0];
	}

	/**
	 * Returns the revised_score of the newest downloaded row (down_sync_at set), or 0 when there
	 * is none.
	 */
	private synchronized long getLatestDownloadedScore(final int leaderboardId, final int userId) {
		final long[] result = new long[1];
		
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				Cursor cursor = null;	
				try {
					// Downloaded rows leave scored_at unset, so among them the id order decides
					// which is newest.
					cursor = database.query("leaderboard_scores",
							new String[] { "revised_score" },
							"user_id = ? and leaderboard_id = ? and down_sync_at is not null",
							new String[] { String.valueOf(userId), String.valueOf(leaderboardId) },
							null, null, "scored_at desc, id desc limit 1");
					if (cursor.moveToFirst()) {
						result[0] = cursor.getLong(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();		
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}						
				}
			}
		});
	
		return result[0];
	}

	/**
	 * Both tables are updated in one transaction; an SQLiteException rolls back both, leaving the
	 * records with their old owner.
	 */
	private void changeRecordOwnerFrom(final int oldUserId, final int newUserId) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				
				try {
					SQLiteStatement dailyStatement = database.compileStatement("UPDATE leaderboard_dailyhighscores SET user_id = ? WHERE user_id = ?");
					dailyStatement.bindLong(1, newUserId);
					dailyStatement.bindLong(2, oldUserId);
					dailyStatement.execute();
					dailyStatement.close();
					SQLiteStatement statement = database.compileStatement("UPDATE leaderboard_scores SET user_id = ? WHERE user_id = ?");
					
					statement.bindLong(1, newUserId);
					statement.bindLong(2, oldUserId);
					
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
	 * Stores a server value as both score and revised_score, with down_sync_at set and no
	 * up_sync_at.
	 */
	private void insertDownloadedScoreToLeadrboard(final int leadrboardId, final int userId, final long score) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement("insert into leaderboard_scores (leaderboard_id, user_id, score, revised_score, down_sync_at) values (?, ?, ?, ?, current_timestamp)");
					statement.bindLong(1, leadrboardId);
					statement.bindLong(2, userId);
					statement.bindLong(3, score); // score
					statement.bindLong(4, score); // revised_score
					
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
	 * Writes one local post. score is the raw input, and result, the best value, is stored as
	 * commit_score and revised_score.
	 */
	private void insertNewScore(final int leaderboardId, final int userId, final long score, final long result, final boolean delta) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				database.beginTransaction();
				
				try {
					SQLiteStatement statement = database.compileStatement("insert into leaderboard_scores (scored_at, leaderboard_id, user_id, score, commit_score, revised_score, delta) values (current_timestamp, ?, ?, ?, ?, ?, ?)");
					statement.bindLong(1, leaderboardId);
					statement.bindLong(2, userId);
					statement.bindLong(3, score); // score
					statement.bindLong(4, result); // commit_score
					statement.bindLong(5, result); // revised_score
					statement.bindLong(6, delta ? 1: 0); // delta flag
					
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
	 * Returns the new row id, or -1 when insertOrThrow throws. No transaction is used.
	 */
	private long insertDailyHighscore(final long score, final long commitScore, final boolean delta, final String dateKey, final int leaderboardId, final int userId) {
		final long[] result = new long[1];
		result[0] = -1;
		LocalDB.getInstance().post(new LocalDB.Command() {
			public void execute(SQLiteDatabase database) {
				// scored_at uses the device's default time zone, while date_key comes in already
				// built in GMT.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					ContentValues values = new ContentValues();
					values.put("leaderboard_id", leaderboardId);
					values.put("user_id", userId);
					values.put("score", score);
					values.put("scored_at", dateFormat.format(new Date()));
					values.put("date_key", dateKey);
					values.put("delta", (delta ? 1 : 0));
					values.put("up_sync_hash", newHashKey());
					values.put("commit_score", commitScore);
					result[0] = database.insertOrThrow("leaderboard_dailyhighscores", null, values);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		});
		return result[0];
	}
	
	/**
	 * Produces the current date in GMT as yyyy/MM/dd, the same text getDateKey gives for now; it
	 * fills up_sync_hash.
	 */
	private String newHashKey() {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(tz);		
		Date date = new Date(System.currentTimeMillis());
		cal.setTime(date);
	
		return (String) DateFormat.format("yyyy/MM/dd", cal);
	}
}
