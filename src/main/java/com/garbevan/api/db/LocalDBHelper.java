/*
 * Opens the encrypted database file with the given password when constructed, and keeps that open
 * handle for every caller. On first creation it builds the five tables in one transaction.
 * onUpgrade does nothing, so raising the version number leaves the existing schema as it is.
 * getDatabase reopens the handle if it has been closed.
 */
package com.garbevan.api.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class LocalDBHelper extends SQLiteOpenHelper {

	private static final String dbFileName = "pn_local.secure.sqlite";
	private String password;
	private SQLiteDatabase database;
	
	public LocalDBHelper(Context context, int newVersion, String password) {
		
		super(context, dbFileName, null, newVersion);
		this.password = password;
		
		// SQLCipher's native libraries must be loaded before any database is opened, so this call
		// comes before getWritableDatabase.
		SQLiteDatabase.loadLibs(context);
		// Opened in the constructor, so LocalDB.initialize opens the file and runs onCreate on the
		// thread that calls it.
		database = getWritableDatabase(password);
		
	}

	@Override
	public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
		
		// In one transaction, an error in any create statement rolls back the tables made before
		// it.
		db.beginTransaction();
		
		try {
			db.execSQL("create table migration_info (key string, version integer);");
			
			db.execSQL("create table unlocked_achievements (id integer, user_id integer, unlocked_at datetime, retry_count integer, retry_reason_code integer);");
			
			db.execSQL("create table leaderboard_scores (id integer primary key, scored_at datetime, user_id integer, leaderboard_id integer, score integer, delta integer, up_sync_at datetime, up_sync_fail_at datetime, down_sync_at datetime, commit_score integer, revised_score integer);");
			db.execSQL("create table leaderboard_dailyhighscores (id integer primary key, scored_at datetime, user_id integer, leaderboard_id integer, score integer, date_key text, delta integer, up_sync_at datetime, up_sync_fail_at datetime, up_sync_hash text, down_sync_at datetime, commit_score integer, revised_score integer);");
			
			db.execSQL("create table item_acquirements (id integer primary key, created_at datetime, user_id integer, item_id text, quantity integer, revised_quantity integer, revised_at datetime);");

			db.setTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public SQLiteDatabase getDatabase() {

		// Reopens with the stored password, so callers get an open handle even after something
		// closed it.
		if(!database.isOpen()){
			database = getWritableDatabase(password);
		}
		
		return database;
	}
}
