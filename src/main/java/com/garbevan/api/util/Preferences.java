/*
 * Persists the SDK's local state in several private SharedPreferences files, one per concern:
 * agreement flags, achievement unlock flags, the current user and game, update prompts, a
 * per-language JSON cache, master-data revisions, the splash list, funnel states and per-user
 * keys. Members are static and look up their file by name each time they use it, and every write
 * goes through commit. Splashes are kept as one JSON array string, which each helper reparses and
 * rewrites whole. updateSplashesCache runs the order that matters: prune expired entries, append
 * new ones, then narrow the array to the delivered list. Funnel states are stored under the user
 * id string, with -1 standing for the guest.
 */
package com.garbevan.api.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garbevan.Achievement;
import com.garbevan.Game;
import com.garbevan.GarbevanController;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.User.FunnelState;
import com.garbevan.api.networklmpl.http.models.SplashModel;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferences {
	/**
	 * Joins a cache key to the device language in getCurrentLanguageJsonKey, so "ranking" under
	 * language "ja" is stored as "ranking-ja".
	 */
	private static final String DELIMITER = "-";
	/**
	 * Each PN_ constant names a separate preferences file, so the same entry name in two groups
	 * (for example a package name) never collides.
	 */
	private static final String PN_AGREEMENT_STATE = "garbevan.agreement.state";
	private static final String PN_AGREEMENT_PUSH_STATE = "garbevan.agreement.push.state";
	private static final String PN_UPDATE_STATE = "garbevan.update.state";// update flag
	private static final String PN_UPDATE_VERSION = "garbevan.update.version";// rejectedVersion
	private static final String PN_USER_DATAS = "garbevan.currentuser.datas";
	private static final String PN_USERS_ICONURL = "garbevan.users.iconurl";
	private static final String PN_ACHIEVEMENT_UNLOCKS = "garbevan.achievement.unlocks";
	private static final String PN_GAME_DATAS = "garbevan.currentgame.datas";
	private static final String PN_LOCAL_CACHE = "garbevan.local.cache";
	private static final String PN_MASTER_REVISION = "garbevan.master.revision";

	private static final String PN_GAME_ACTIVITY = "garbevan.currentgame.activity";

	private static final String PN_SPLASH_DATAS = "garbevan.splash.datas";
	private static final String PN_FUNNEL_DATAS = "garbevan.funnel.datas";

	/**
	 * Entry names inside the PN_USER_DATAS file; saveCurrentUserData, deleteCurrentUserData and
	 * getCachedUser must all use this same set.
	 */
	private static final String USER_USER_NAME = "username";
	private static final String USER_FULL_NAME = "fullname";
	private static final String USER_COUNTRY_CODE = "countryCode";
	private static final String USER_ICON_TYPE = "iconType";
	private static final String USER_ICON_URL = "iconUrl";
	private static final String USER_GRADE_NAME = "gradeName";
	private static final String USER_USER_ID = "userId";
	private static final String USER_IS_GUEST = "isGuest";
	private static final String USER_GRADE_POINT = "gradePoint";
	private static final String USER_ACHIEVEMENT_POINT = "achievementPoint";
	private static final String USER_ACHIEVEMENT_TOTAL = "achievementTotal";
	private static final String USER_IS_SECURED = "isSecured";
	private static final String USER_SESSION_CREATED_AT = "sessionCreatedAt";

	/**
	 * SPLASH_SPLASHES holds the whole JSON array string; SPLASH_DISPLAY_COUNT and SPLASH_ID are
	 * fields read from each element of that array.
	 */
	private static final String SPLASH_SPLASHES = "splashes";
	private static final String SPLASH_DISPLAY_COUNT = "display_count";
	private static final String SPLASH_ID = "id";

	public static void saveStateOfAgreement(Context context, String packageName, boolean state) {
		// The flag is keyed by package name, so each package keeps its own answer;
		// getStateOfAgreement returns false until one is saved.
		SharedPreferences preferences = context.getSharedPreferences(PN_AGREEMENT_STATE, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(packageName, state);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here and in the other writers.
		editor.commit();
	}
	public static boolean getStateOfAgreement(Context context, String packageName) {
		SharedPreferences preferences = context.getSharedPreferences(PN_AGREEMENT_STATE, Context.MODE_PRIVATE);
		return preferences.getBoolean(packageName, false);
	}

	public static void savePushStateOfAgreement(Context context, String packageName, boolean state) {
		// Uses its own file, so the push agreement and the plain agreement for one package are
		// independent flags.
		SharedPreferences preferences = context.getSharedPreferences(PN_AGREEMENT_PUSH_STATE, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(packageName, state);
		editor.commit();
	}
	public static boolean getPushStateOfAgreement(Context context, String packageName) {
		SharedPreferences preferences = context.getSharedPreferences(PN_AGREEMENT_PUSH_STATE, Context.MODE_PRIVATE);
		return preferences.getBoolean(packageName, false);
	}

	public static void saveUnlockAchievement(Context context, int achievementId) {
		SharedPreferences preferences = context.getSharedPreferences(PN_ACHIEVEMENT_UNLOCKS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// id is used as key
		editor.putBoolean(String.valueOf(achievementId), true);
		editor.commit();
	}

	public static void saveLockAchievement(Context context, int achievementId) {
		// Stores false rather than removing the entry; isUnlocked reads a false entry and a
		// missing one the same way, as locked.
		SharedPreferences preferences = context.getSharedPreferences(PN_ACHIEVEMENT_UNLOCKS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// id is used as key
		editor.putBoolean(String.valueOf(achievementId), false);
		editor.commit();
	}

	public static void saveUnlockAchievements(Context context, List<Integer> achievementIds) {
		// All ids go through one editor and one commit, so the batch is written together; a
		// duplicate id just rewrites the same key.
		SharedPreferences preferences = context.getSharedPreferences(PN_ACHIEVEMENT_UNLOCKS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		for (int i=0; i<achievementIds.size(); i++) {
			editor.putBoolean(String.valueOf(achievementIds.get(i)), true);
		}
		editor.commit();
	}

	public static boolean isUnlocked(Context context, int achievementId) {
		SharedPreferences preferences = context.getSharedPreferences(PN_ACHIEVEMENT_UNLOCKS, Context.MODE_PRIVATE);
		boolean isUnlocked = preferences.getBoolean(String.valueOf(achievementId), false);
		return isUnlocked;
	}

	public static List<Integer> getRePostAchievementIds(Context context, List<Achievement> unlockAchievements) {
		// Keeps the ids of the given achievements that are not flagged unlocked locally, in input
		// order; for example, achievements 3 and 5 with only 3 stored yield [5].
		List<Integer> rePostIds = new ArrayList<Integer>();
		for (int i=0; i<unlockAchievements.size(); i++) {
			int tmp = unlockAchievements.get(i).getAchievementId();
			if (!isUnlocked(context, tmp)) {
				rePostIds.add(tmp);
			}
		}
		return rePostIds;
	}

	/*
	 * User
	 */
	public static void saveCurrentUserData(Context context, User currentUser) {
		// Writes every user field in one commit; getIconType() must be non-null because its
		// toString() is stored for UserIconType.getIconUsed to map back.
		SharedPreferences preferences = context.getSharedPreferences(PN_USER_DATAS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(USER_USER_NAME, currentUser.getUsername());
		editor.putString(USER_FULL_NAME, currentUser.getFullname());
		editor.putString(USER_COUNTRY_CODE, currentUser.getCountryCode());
		editor.putString(USER_ICON_TYPE, currentUser.getIconType().toString());
		editor.putString(USER_ICON_URL, currentUser.getIconUrl());
		editor.putString(USER_GRADE_NAME, currentUser.getGradeName());
		editor.putInt(USER_USER_ID, currentUser.getUserId());
		editor.putBoolean(USER_IS_GUEST, currentUser.isGuest());
		editor.putInt(USER_GRADE_POINT, currentUser.getGradePoint());
		editor.putInt(USER_ACHIEVEMENT_POINT, currentUser.getAchievementPoint());
		editor.putInt(USER_ACHIEVEMENT_TOTAL, currentUser.getAchievementTotal());
		editor.putBoolean(USER_IS_SECURED, currentUser.isSecured());
		editor.putString(USER_SESSION_CREATED_AT, currentUser.getSessionCreatedAt());
		editor.commit();
	}
	public static void deleteCurrentUserData(Context context) {
		// Writes the same placeholders that getCachedUser uses as defaults; putString with null
		// removes those entries, so later reads fall back to null.
		SharedPreferences preferences = context.getSharedPreferences(PN_USER_DATAS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(USER_USER_NAME, "Unknown User");
		editor.putString(USER_FULL_NAME, null);
		editor.putString(USER_COUNTRY_CODE, "__");
		editor.putString(USER_ICON_TYPE, null);
		editor.putString(USER_ICON_URL, null);
		editor.putString(USER_GRADE_NAME, null);
		// -1 marks "no user"; it is also the id under which guest funnel states are kept in
		// transferFunnelStatesFromGuestUser.
		editor.putInt(USER_USER_ID, -1);
		editor.putBoolean(USER_IS_GUEST, true);
		editor.putInt(USER_GRADE_POINT, 0);
		editor.putInt(USER_ACHIEVEMENT_POINT, 0);
		editor.putInt(USER_ACHIEVEMENT_TOTAL, 0);
		editor.putBoolean(USER_IS_SECURED, false);
		editor.putString(USER_SESSION_CREATED_AT, null);
		editor.commit();
	}

	public static User getCachedUser(Context context) {
		// Rebuilds a User from the stored fields; any missing field falls back to the guest
		// placeholders, so a User is returned even when nothing was saved.
		SharedPreferences preferences = context.getSharedPreferences(PN_USER_DATAS, Context.MODE_PRIVATE);
		String username = preferences.getString(USER_USER_NAME, "Unknown User");
		String fullname = preferences.getString(USER_FULL_NAME, null);
		String countryCode = preferences.getString(USER_COUNTRY_CODE, "__");
		String gradeName = preferences.getString(USER_GRADE_NAME, null);
		int userId = preferences.getInt(USER_USER_ID, -1);
		User.UserIconType iconType = User.UserIconType.getIconUsed(preferences.getString(USER_ICON_TYPE, User.UserIconType.DEFAULT.toString()));
		String iconUrl = null;

		// The controller's icon cache, looked up by user id, takes priority over the stored URL;
		// when getInstance returns null, only the stored value is used.
		GarbevanController controller = GarbevanController.getInstance();
		if (controller != null) {
			iconUrl = controller.getWebUiResourceUpdateManager().getCachedIconUrl(String.valueOf(userId));
		}
		if (iconUrl == null) {
			iconUrl = preferences.getString(USER_ICON_URL, null);
		}

		boolean isGuest = preferences.getBoolean(USER_IS_GUEST, true);
		int gradePoint = preferences.getInt(USER_GRADE_POINT, 0);
		int achievementPoint = preferences.getInt(USER_ACHIEVEMENT_POINT, 0);
		int achievementTotal = preferences.getInt(USER_ACHIEVEMENT_TOTAL, 0);
		boolean isSecured = preferences.getBoolean(USER_IS_SECURED, false);
		String sessionCreatedAt = preferences.getString(USER_SESSION_CREATED_AT, null);
		User cacheUser = new User(username, fullname, countryCode,
								  iconType, iconUrl, gradeName, userId,
								  isGuest, gradePoint, achievementPoint,
								  achievementTotal, isSecured, sessionCreatedAt);
		return cacheUser;
	}

	/*
	 * User's icon Url
	 */

	public static void saveUserIconUrl(Context context, String userId, String iconUrl) {
		// A separate file keyed directly by the user id string, independent of the current user's
		// iconUrl entry in PN_USER_DATAS.
		SharedPreferences preferences = context.getSharedPreferences(PN_USERS_ICONURL, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(userId, iconUrl);
		editor.commit();
	}

	public static String getIconUrl(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences(PN_USERS_ICONURL, Context.MODE_PRIVATE);
		String iconUrl = preferences.getString(userId, null);
		return iconUrl;
	}
	
	public static void clearIconUrl(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences(PN_USERS_ICONURL, Context.MODE_PRIVATE);
		preferences.edit().remove(userId).commit();
	}

	public static void clearIconUrl(Context context) {
		// Removes every key one by one and commits only when the file holds something, so an empty
		// file is not written.
		SharedPreferences preferences = context.getSharedPreferences(PN_USERS_ICONURL, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		Map<String, ?> keys = preferences.getAll();
		if (keys.size() > 0) {
			for(Map.Entry<String, ?> entry : keys.entrySet()) {
				editor.remove(entry.getKey());
			}
			editor.commit();
		}

	}

	/*
	 * Clear
	 */

	public static void clearAchievements(Context context) {
		// clear wipes every unlock flag, so isUnlocked is false for all ids afterwards and
		// getRePostAchievementIds returns every id it is given.
		SharedPreferences preferences = context.getSharedPreferences(PN_ACHIEVEMENT_UNLOCKS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	public static void saveGameInfomation(Context context, Game currentGame) {
		// These literal entry names must match the ones read back in getGameInfomation and reset
		// in deleteGameInfomation.
		SharedPreferences preferences = context.getSharedPreferences(PN_GAME_DATAS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("gameId", currentGame.getGameId());
		editor.putString("gameTitle", currentGame.getGameTitle());
		editor.putString("version", currentGame.getVersion());
		editor.putString("marketUrl", currentGame.getMarketURL());
		editor.putString("manifestUrl", currentGame.getManifestUrl());
		editor.commit();
	}

	public static void deleteGameInfomation(Context context) {
		// Null values remove the entries, so getGameInfomation then returns a Game whose fields
		// are all null.
		SharedPreferences preferences = context.getSharedPreferences(PN_GAME_DATAS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("gameId", null);
		editor.putString("gameTitle", null);
		editor.putString("version", null);
		editor.putString("marketUrl", null);
		editor.putString("manifestUrl", null);
		editor.commit();
	}

	public static Game getGameInfomation(Context context) {
		// A Game object is returned even when nothing is saved; callers get null fields rather
		// than a null result.
		SharedPreferences preferences = context.getSharedPreferences(PN_GAME_DATAS, Context.MODE_PRIVATE);
		String gameId = preferences.getString("gameId", null);
		String gameTitle = preferences.getString("gameTitle", null);
		String version = preferences.getString("version", null);
		String marketUrl = preferences.getString("marketUrl", null);
		String manifestUrl = preferences.getString("manifestUrl", null);
		Game result = new Game();
		result.setGameId(gameId);
		result.setGameTitle(gameTitle);
		result.setVersion(version);
		result.setMarketURL(marketUrl);
		result.setManifestURL(manifestUrl);
		return result;
	}

	public static void enableUpdateStateFlag(Context context) {
		setUpdateStateFlag(context, true);
	}

	public static void disableUpdateStateFlag(Context context) {
		setUpdateStateFlag(context, false);
	}

	private static void setUpdateStateFlag(Context context, boolean update_flag) {
		// One "update" boolean backs both enable and disable; getUpdateStateFlag reads false while
		// it is unset.
		SharedPreferences preferences = context.getSharedPreferences(PN_UPDATE_STATE, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("update", update_flag);
		editor.commit();
	}
	public static boolean getUpdateStateFlag(Context context) {
		return context.getSharedPreferences(PN_UPDATE_STATE, Context.MODE_PRIVATE).getBoolean("update", false);
	}

	public static void setRejectedVersion(Context context, String version) {
		// The version string is stored as given; "0.0.0" serves as the "none" value, both in
		// resetRejectedVersion and as the read default.
		SharedPreferences prefereces = context.getSharedPreferences(PN_UPDATE_VERSION, Context.MODE_PRIVATE);
		Editor editor = prefereces.edit();
		editor.putString("rejectedVersion", version);
		editor.commit();
	}
	public static void resetRejectedVersion(Context context) {
		SharedPreferences prefereces = context.getSharedPreferences(PN_UPDATE_VERSION, Context.MODE_PRIVATE);
		Editor editor = prefereces.edit();
		editor.putString("rejectedVersion", "0.0.0");
		editor.commit();
	}
	public static String getRejectedVersion(Context context) {
		return context.getSharedPreferences(PN_UPDATE_VERSION, Context.MODE_PRIVATE).getString("rejectedVersion", "0.0.0");
	}

	private static String getCurrentLanguageJsonKey(String key) {
		// Uses the language of the default locale at call time, so a language change makes reads
		// and writes use a different entry.
		return key + DELIMITER + Locale.getDefault().getLanguage();
	}

	public static void saveJsonForCurrentLanguage(Context context, String key, String json) {
		// After a language change, getJsonForCurrentLanguage returns null until JSON for the new
		// language is saved; entries for older languages stay in the file.
		SharedPreferences preferences = context.getSharedPreferences(PN_LOCAL_CACHE, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(getCurrentLanguageJsonKey(key), json);
		editor.commit();
	}

	public static String getJsonForCurrentLanguage(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(PN_LOCAL_CACHE, Context.MODE_PRIVATE);
		return preferences.getString(getCurrentLanguageJsonKey(key), null);
	}


	/*
	 * マスターデータのリビジョンを格納する
	 */
	public static void saveRevision(Context context, String key, Integer number) {
		// putInt unboxes number, so a null Integer throws NullPointerException; getRevision
		// returns 0 for a key that was never saved.
		SharedPreferences preferences = context.getSharedPreferences(PN_MASTER_REVISION, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(key, number);
		editor.commit();
	}

	public static int getRevision(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(PN_MASTER_REVISION, Context.MODE_PRIVATE);
		return preferences.getInt(key, 0);
	}

	public static void saveActivityClassName(Context context, String className) {
		// Holds one class name, replaced on each save; getActivityClassName returns null until one
		// is saved.
		SharedPreferences preferences = context.getSharedPreferences(PN_GAME_ACTIVITY, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("className", className);
		editor.commit();
	}

	public static String getActivityClassName(Context context) {
		return context.getSharedPreferences(PN_GAME_ACTIVITY, Context.MODE_PRIVATE).getString("className", null);
	}

	public static void updateSplashesCache(Context context, List<Splash> splashes, SaveSplashesListener _listener) {

		// スプラッシュを保存する
		List<Splash> new_splashes = new ArrayList<Splash>(splashes.size());

		// Expired entries are pruned first, so a splash whose old stored copy expired is not found
		// by saveSplash and is saved and reported again as new.
		deleteExpiredSplashes(context);

		for (Splash sp : splashes) {
			// saveSplash appends only ids that are not yet stored; stored entries keep their
			// objects and display counts.
			boolean isNewSplash = saveSplash(context, sp);
			if (isNewSplash) {
				new_splashes.add(sp);
			}
		}

		// キャッシュにいらなくなったスプラッシュを配信リストから消す
		removeUnsubscribeSplashes(context, splashes);

		if (_listener != null) {
			// The listener receives only the newly stored splashes, which is an empty list when
			// every one was already cached; it runs synchronously on the caller's thread.
			_listener.onGetNewSplashInfo(new_splashes);
		}
	}

	public static interface SaveSplashesListener {
		public void onGetNewSplashInfo(List<Splash> a_splashes);
	}

	/**
	 * すべてのSplashを取得する。
	 * @param context
	 * @return
	 */
	public static List<Splash> getAllSplashes(Context context) {
		// Each array element becomes a Splash through SplashModel and then gets its stored
		// display_count. With nothing stored, the result is an empty list. If parsing fails
		// partway, the catch falls through and returns the entries built before the failure.
		SharedPreferences pref = context.getSharedPreferences(PN_SPLASH_DATAS, Context.MODE_PRIVATE);
		String splashes_str = pref.getString(SPLASH_SPLASHES, null);
		List<Splash> splashes = new ArrayList<Splash>(0);
		if (splashes_str != null) {
			PNLog.d(LogFilter.SPLASH, splashes_str + "");
			try {
				JSONArray array = new JSONArray(splashes_str);
				splashes = new ArrayList<Splash>(array.length());
				for (int i = 0; i < array.length(); i++) {
					JSONObject jobj = array.getJSONObject(i);
					Splash sp = new Splash(new SplashModel(jobj));
					sp.setDisplayCount(jobj.getInt(SPLASH_DISPLAY_COUNT));
					splashes.add(sp);
				}
				return splashes;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return splashes;
	}

	public static Splash getActiveSplashAtRandom(Context context) {
		// Keeps the splashes active at the current UTC time and picks one uniformly with Random;
		// the result is null when none is active.
		List<Splash> splashes = getAllSplashes(context);
		List<Splash> cache = new ArrayList<Splash>(splashes.size());
		Splash result = null;
		for (Splash sp : splashes) {
			if (sp.isActiveAtTime(TimeUtil.getUTC())) {
				cache.add(sp);
			}
		}
		if (cache.size() != 0) {
			result = cache.get(new Random().nextInt(cache.size()));
		}
		return result;
	}

	/**
	 * 指定された時刻より後に開始するSplashを返す
	 * @param context
	 */
	public static List<Splash> getSplashesAtTime(Context context, long limit_time) {
		// Keeps splashes whose start time is strictly after limit_time, in milliseconds as
		// Date.getTime returns, and in stored order; a limit of 1000 keeps a start of 1001 but not
		// 1000.
		List<Splash> splashes = getAllSplashes(context);
		List<Splash> cache = new ArrayList<Splash>(splashes.size());
		for (Splash sp : splashes) {
			Date date = sp.getStartAtToDate();
			if (limit_time < date.getTime()) {
				PNLog.d(LogFilter.SPLASH, "SplashNotification : " + sp.toString());
				cache.add(sp);
			}
		}
		return cache;
	}

	/**
	 * Splashを表示した回数をキャッシュに保存する。
	 * @param context
	 * @param splash
	 */
	public static boolean updateDisplayCountForSplash(Context context, Splash splash) {
		PNLog.d(LogFilter.SPLASH, "Start");
		boolean result = false;
		// The index comes from a full reparse and is the element's position in the stored array,
		// because getAllSplashes keeps the stored order.
		int spIndex = getIndexFromSplashes(context, splash.getSplashId());
		if (-1 != spIndex) {
			SharedPreferences pref = context.getSharedPreferences(PN_SPLASH_DATAS, Context.MODE_PRIVATE);
			String splashes_str = pref.getString(SPLASH_SPLASHES, null);

			try {
				JSONArray array = new JSONArray(splashes_str);
				JSONObject jobj = array.getJSONObject(spIndex);
				// Copies the count held on the given splash into the stored element; every other
				// field of the stored element is left as saved.
				jobj.put(SPLASH_DISPLAY_COUNT, splash.getDisplayCount());
				// put with an index replaces the element at that position rather than inserting a
				// new one, so the array length is unchanged.
				array.put(spIndex, jobj);
				Editor editor = pref.edit();
				editor.putString(SPLASH_SPLASHES, array.toString());
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// true means only that the id was found; a failure in the try block is caught and
			// still leaves this true.
			result = true;
		}
		PNLog.d(LogFilter.SPLASH, "End");
		return result;
	}

	/**
	 * すでにスプラッシュを保存しているかを教える。
	 * 保存していなければ保存し、trueを返す。
	 * @param context
	 * @param splash
	 * @return
	 */
	private static boolean saveSplash(Context context, Splash splash) {
		PNLog.d(LogFilter.SPLASH, "Start");
		// Duplicates are detected by id alone, so an existing entry stays as stored even if the
		// new splash carries different data.
		boolean result = false;

		if (hasExistSplash(context, splash.getSplashId())) {
			PNLog.d(LogFilter.SPLASH, splash.getSplashId() + " has allready exist.");
		} else {
			SharedPreferences pref = context.getSharedPreferences(PN_SPLASH_DATAS, Context.MODE_PRIVATE);
			String splashes_str = pref.getString(SPLASH_SPLASHES, null);

			try {
				JSONArray array;
				// A null string means nothing has been stored yet, so the new splash starts a
				// fresh array.
				if (splashes_str == null) {
					array = new JSONArray();
				} else {
					array = new JSONArray(splashes_str);
				}
				array.put(splash.toJSONObject());

				Editor editor = pref.edit();
				editor.putString(SPLASH_SPLASHES, array.toString());
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
			PNLog.d(LogFilter.SPLASH, "End");
			result = true;
		}
		return result;
	}

	/**
	 * 配信終了のスプラッシュを消すためのメソッド。
	 */
	private static void removeUnsubscribeSplashes(Context context, List<Splash> save_splashes) {
		// Rebuilds the array in the order of save_splashes, taking each element from the stored
		// copy by id so stored display counts survive; stored ids absent from the list are
		// dropped.
		SharedPreferences pref = context.getSharedPreferences(PN_SPLASH_DATAS, Context.MODE_PRIVATE);
		String splashes_str = pref.getString(SPLASH_SPLASHES, null);

		try {
			if (splashes_str != null) {
				JSONArray all_array = new JSONArray(splashes_str);
				JSONArray new_array = new JSONArray();
				// If two stored elements share an id, the later one overwrites the earlier one in
				// this map.
				HashMap<Integer, JSONObject> cache = new HashMap<Integer, JSONObject>(all_array.length());
				for (int i = 0; i < all_array.length(); i++) {
					JSONObject jobj = all_array.getJSONObject(i);
					cache.put(jobj.getInt(SPLASH_ID), jobj);
				}
				for (Splash sp : save_splashes) {
					new_array.put(cache.get(sp.getSplashId()));
				}
				cache.clear();

				Editor editor = pref.edit();
				editor.putString(SPLASH_SPLASHES, new_array.toString());
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void deleteExpiredSplashes(Context context) {
		PNLog.d(LogFilter.SPLASH, "Start");
		// Each element is parsed into a Splash only to test expiry at the current UTC time; the
		// original JSON object is what gets kept.
		SharedPreferences pref = context.getSharedPreferences(PN_SPLASH_DATAS, Context.MODE_PRIVATE);
		String org1 = pref.getString(SPLASH_SPLASHES, null);
		try {
			if (org1 != null) {
				// If any element fails to parse, the catch skips the write and the stored array
				// stays as it was.
				JSONArray old_array = new JSONArray(org1);
				JSONArray new_array = new JSONArray();
				for (int i = 0; i < old_array.length(); i++) {
					JSONObject jobj = old_array.getJSONObject(i);
					Splash sp = new Splash(new SplashModel(jobj));
					sp.setDisplayCount(jobj.getInt(SPLASH_DISPLAY_COUNT));
					if (!sp.isExpiredAtTime(TimeUtil.getUTC())) {
						new_array.put(jobj);
					}
				}
				Editor editor = pref.edit();
				editor.putString(SPLASH_SPLASHES, new_array.toString());
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean hasExistSplash(Context context, int splash_id) {
		// Each call reparses the whole stored array through getIndexFromSplashes.
		return -1 != getIndexFromSplashes(context, splash_id);
	}

	private static int getIndexFromSplashes(Context context, int splash_id) {
		// Returns the first matching position, or -1 when no stored splash has this id.
		int result = -1;
		List<Splash> splashes = getAllSplashes(context);
		for (int i = 0; i < splashes.size(); i++) {
			if (splashes.get(i).getSplashId() == splash_id) {
				result = i;
				break;
			}
		}
		return result;
	}

	/*
	 * Funnel
	 */
	public static void saveFunnelState(Context context, User user, HashMap<String, FunnelState> funnels) {
		// The user's whole saved map is replaced under the user id string, so steps missing from
		// funnels are lost.
		try {
			// Each state is stored by name; getFunnelState reads it back by name.
			JSONObject jobj = new JSONObject();
			for (String step : funnels.keySet()) {
				jobj.put(step, funnels.get(step).name());
			}
			SharedPreferences pref = context.getSharedPreferences(PN_FUNNEL_DATAS, Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putString(String.valueOf(user.getUserId()), jobj.toString());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static HashMap<String, FunnelState> getFunnelState(Context context, User user) {
		SharedPreferences pref = context.getSharedPreferences(PN_FUNNEL_DATAS, Context.MODE_PRIVATE);
		String cache = pref.getString(String.valueOf(user.getUserId()), null);
		// An empty map is returned when nothing is saved. If parsing fails, or FunnelState.valueOf
		// rejects a stored name, the entries put before the failure are returned.
		HashMap<String, FunnelState> result = new HashMap<String, FunnelState>(0);
		if (cache != null) {
			try {
				JSONObject jobj = new JSONObject(cache);
				result = new HashMap<String, FunnelState>(jobj.length());
				Iterator<String> ite = jobj.keys();
				while(ite.hasNext()) {
					String key = ite.next();
					String value = jobj.getString(key);
					result.put(key, FunnelState.valueOf(value));
				}

				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * デバイスのゲストユーザーのフラグを新規ユーザーのものにコピーする。
	 * @param context
	 * @param new_user 新規ユーザー
	 */
	public static void transferFunnelStatesFromGuestUser(Context context, User new_user) {
		User guest = new User();
		// -1 matches the id that deleteCurrentUserData leaves for a signed-out user, so this reads
		// the guest's stored states.
		guest.setmUserId(-1);
		HashMap<String, FunnelState> cache = getFunnelState(context, guest);
		// When the guest has no states, nothing changes and new_user keeps any saved map;
		// otherwise new_user's map is replaced by the guest's.
		if (0 < cache.size()) {
			// ゲストユーザーのフラグを消しておく。
			clearFunnelStatesOfUser(context, guest);
			saveFunnelState(context, new_user, cache);
		}
	}

	private static void clearFunnelStatesOfUser(Context context, User user) {
		SharedPreferences pref = context.getSharedPreferences(PN_FUNNEL_DATAS, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove(String.valueOf(user.getUserId()));
		editor.commit();
	}

	/*
	 * Prefixに「-」をつける
	 */

	private static final String PN_USERKEY_DATAS = "garbevan.userkey.datas";
	/**
	 * Keys take the form prefix plus user id. For example, user id "42" is stored under
	 * "Garbevan-UserKey-42".
	 */
	private static final String PN_USERKEY_KEY_PREFIX = "Garbevan-UserKey-";

	public static void saveUserKey(Context context, String userKey, String userID) {
		// Keys are built per user id, so each user's key is stored separately within this file.
		SharedPreferences pref = context.getSharedPreferences(PN_USERKEY_DATAS, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PN_USERKEY_KEY_PREFIX+userID, userKey);
		editor.commit();
	}

	public static String getUserKey(Context context, String userID) {
		SharedPreferences pref = context.getSharedPreferences(PN_USERKEY_DATAS, Context.MODE_PRIVATE);
		// Returns null when no key has been saved for this id, or after clearUserkey.
		String userKey = pref.getString(PN_USERKEY_KEY_PREFIX+userID, null);
		return userKey;
	}

	/**
	 * clear Userkey with UserID.
	 * @param context
	 * @param userID
	 */
	public static void clearUserkey(Context context, String userID) {
		// Passing null to putString removes the entry, so getUserKey returns null afterwards.
		saveUserKey(context, null, userID);
	}

	
}
