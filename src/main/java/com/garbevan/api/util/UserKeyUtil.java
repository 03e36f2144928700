package com.garbevan.api.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.garbevan.User;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.util.List;

/**
 * Provides method to find latest user key.
 */
public class UserKeyUtil {

	/** If this Action is received, UserKeyUtil proceeds following operations. */
	private static final String INTENT_ACTION_GET_USER_KEY = "com.garbevan.intent.action.GET_USER_KEY";
	
	/** Value associated with this key is returned to ActivityResult. */
	private static final String INTENT_EXTRA_USER_KEY = "com.garbevan.intent.extra.USER_KEY";
	/** Value associated with this key is returned to ActivityResult.
	 *  And this is used to sort multiple user key. */
	private static final String INTENT_EXTRA_LAST_LOGIN_TIME_MILLIS = "com.garbevan.intent.extra.LAST_LOGIN_TIME_MILLIS";
	
	
	/**
	 * Called once per search with the newest key found, or null when no other app answers with
	 * one.
	 */
	public static interface FindLatestUserKeyListener {
		public void onComplete(String latestUserKey);
	}

	/**
	 * Find latest user key among other installed Garbevan apps.
	 *
	 * @param activity activity used to start the search
	 * @param listener receives the latest user key, or null if none was found
	 */
	public static void findLatestUserKey(Activity activity, FindLatestUserKeyListener listener) {
		// The listener is kept static so the asynchronously started activity can reach it.
		FindUserKeyActivity.listener = listener;
		
		// Only one search runs at a time; a call made during a search just replaces the listener,
		// so only the latest listener gets the result.
		if (!FindUserKeyActivity.isRunning) {
			activity.startActivity(new Intent(activity, FindUserKeyActivity.class));
		}
	}
	
	/**
	 * Find latest userKey with [intent-action]. Then returns it as new [Intent-data].
	 * This is called on other garbevan apps.
	 */
	public static class ReturnUserKeyActivity extends Activity {
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			if (INTENT_ACTION_GET_USER_KEY.equals(getIntent().getAction())) {
				User user = Preferences.getCachedUser(this);
				
				String userKey = null;
				long loggedInMillis = 0;
				// Without a session time there is no login time to compare, so no key is offered.
				final String session = user.getSessionCreatedAt();
				if (session != null) {
					userKey = Preferences.getUserKey(this, String.valueOf(user.getUserId()));
					loggedInMillis = MiscUtil.convertStringToTime(
							session).toMillis(false);
				}
				
				if (userKey != null && loggedInMillis > 0) {
					Intent intent = new Intent();
					intent.putExtra(INTENT_EXTRA_USER_KEY, userKey);
					intent.putExtra(INTENT_EXTRA_LAST_LOGIN_TIME_MILLIS, loggedInMillis);
					setResult(Activity.RESULT_OK, intent);
					finish();
					return;
				}
			}
			// Reached for any other action, or when no key or login time is known; the asking app
			// counts this as an answer without a key.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Receive new Intent-action and its Intent-data. Then compare them.
	 */
	public static class FindUserKeyActivity extends Activity {

		private static FindLatestUserKeyListener listener = null;
		private static boolean isRunning = false;
		
		private int availableActivitiesCount = -1;
		private int respondedActivitiesCounter = 0;
		private String latestUserKey = null;
		private long latestLoggedInTimeMillis = -1;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Send Intent and findAvailables
			final Intent intent = new Intent(INTENT_ACTION_GET_USER_KEY);
			final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 
					PackageManager.GET_RESOLVED_FILTER);
			
			// This app's own entry is dropped so it does not ask itself, and so the count below
			// matches the requests actually sent.
			ResolveInfo myResolveInfo = getMyResolveInfo(resolveInfos);
			if (myResolveInfo != null) {
				resolveInfos.remove(myResolveInfo);
			}
			
			// Completion waits for exactly this many results, so it must equal the number of
			// startActivityForResult calls.
			availableActivitiesCount = resolveInfos.size();
			
			PNLog.i(LogFilter.USERKEY_UTIL, "Available activities number is " + availableActivitiesCount);
			
			if (availableActivitiesCount == 0) {
				// complete if no app has Garbevan Core SDK
				listener.onComplete(null);
				finish();
			} else {
				isRunning = true;
				sendIntentToAvailableActivities(intent, resolveInfos);
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			PNLog.i(LogFilter.USERKEY_UTIL, "Request:" + requestCode + ". " +
					"Result:" + resultCode + ". " +
					"Data:" + (data == null ? "" : data.toString()));
			
			
			// check response and returns latest one.
			respondedActivitiesCounter++;
			if (resultCode == Activity.RESULT_OK) {
				long loggedInMillis = data.getLongExtra(INTENT_EXTRA_LAST_LOGIN_TIME_MILLIS, 0);
				String userKey = data.getStringExtra(INTENT_EXTRA_USER_KEY);
				// The newest login wins; on equal times the first reply is kept. Starting at -1
				// lets a reply whose time is 0 still be taken.
				if (userKey != null && (loggedInMillis > latestLoggedInTimeMillis)) {
					latestUserKey = userKey;
					latestLoggedInTimeMillis = loggedInMillis;
				}
			}
			
			// complete with latest user key.
			if (respondedActivitiesCounter == availableActivitiesCount) {
				// Reached only when every started activity has answered, cancelled answers
				// included.
				listener.onComplete(latestUserKey);
				isRunning = false;
				finish();
			}
		}

		@Override
		protected void onDestroy() {
			// Clearing the flag here lets a later findLatestUserKey start a new search.
			isRunning = false;
			super.onDestroy();
		}

		private ResolveInfo getMyResolveInfo(List<ResolveInfo> resolveInfos) {
			for (ResolveInfo info : resolveInfos) {
				ActivityInfo activityInfo = info.activityInfo;
				if (getPackageName().equals(activityInfo.applicationInfo.packageName)) {
					return info;
				}
			}
			return null;
		}
		
		private void sendIntentToAvailableActivities(Intent intent, List<ResolveInfo> resolveInfos) {
			for (ResolveInfo info : resolveInfos) {
				PNLog.i(LogFilter.USERKEY_UTIL, "Send Intent to " + info.activityInfo.packageName + " " + info.activityInfo.name);
				Intent copyIntent = new Intent(intent);
				copyIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				// Replies are matched only by counting, so one request code serves them all.
				startActivityForResult(copyIntent, /* ignored */0);
			}
		}
		
	}
}
