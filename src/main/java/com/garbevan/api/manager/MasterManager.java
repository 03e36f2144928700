/*
 * Serves the game's master data (achievements, leaderboards, items, categories, merchandises,
 * lobbies, grades). It reads JSON saved in Preferences when there is any, and otherwise falls back
 * to the bundled plist read through PlistParser. syncMasterDataWithServer asks GameManager for the
 * server's revision numbers and compares each with the revision_number of the local JSON, but only
 * for the feature groups the current game declares. It then starts a download for every type whose
 * revision differs, and each download's success callback saves the raw response to Preferences and
 * drops any parsed cache for that type. Readers come as list getters that parse the saved JSON
 * into model objects, and as *AtJSONString methods that return the saved text or build revision-0
 * JSON from the plist; setContext must be called before any reader.
 */
package com.garbevan.api.manager;

import android.content.Context;

import com.garbevan.Achievement;
import com.garbevan.Config;
import com.garbevan.Feature;
import com.garbevan.Grade;
import com.garbevan.Item;
import com.garbevan.ItemCategory;
import com.garbevan.Leaderboard;
import com.garbevan.Lobby;
import com.garbevan.Merchandise;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.networklmpl.http.models.ItemCategoryModel;
import com.garbevan.api.networklmpl.http.models.ItemModel;
import com.garbevan.api.networklmpl.http.models.LeaderboardModel;
import com.garbevan.api.networklmpl.http.models.LobbyModel;
import com.garbevan.api.networklmpl.http.models.MerchandiseModel;
import com.garbevan.api.util.PlistParser;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private and mInstance is created eagerly, so getInstance always returns the
 * same object and every caller shares its caches.
 */
public class MasterManager {

    /**
     * Set to true once the first revision request has been issued, without waiting for that
     * request's result.
     */
    private boolean hadSynchronized = false;
    public boolean hadSynchronized() {
        return hadSynchronized;
    }
    /**
     * Callback for syncMasterDataWithServer. onFailure receives the error from the revision
     * request; onSuccess is called after the revisions are compared and any needed downloads are
     * started, not after those downloads finish.
     */
    public interface syncServerListener {
        public void onSuccess();
        public void onFailure(GarbevanError error);
    }
    private static MasterManager mInstance = new MasterManager();;
    public static MasterManager getInstance() {
        return mInstance;
    }

    private MasterManager() {
    }
    /**
     * Passed to every Preferences and PlistParser read in this class; it stays null until
     * setContext is called.
     */
    private Context mContext = null;
    public Date lastPlistSyncDate() {
        // TODO
        return null;
    }
    public void setContext(Context context) {
        mContext = context;
    }

    // If master data version is same to server, application doesn't re-get data from server.
    public void syncMasterDataWithServer(final syncServerListener listener) {

        GarbevanController pnController = GarbevanController.getInstance();
        final GameManager gameManager = pnController.getGameManager();
        // Only the revision request reports back to the caller's listener; the per-type downloads
        // it triggers use their own listeners and never call the caller's listener.
        gameManager.getGameRevision(new NullGameManagerListener() {
            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }
            @Override
            public void onGameRevisionSuccess(HashMap<String, Integer> map) {

                GarbevanController pn = GarbevanController.getInstance();
                List<Feature> features = pn.getCurrentGame().getFeatures();
                // Only features keyed "essential", "item" and "match" lead to downloads; "coin"
                // and "addon" are matched but do nothing, and any other key is ignored. A game
                // with no features goes straight to onSuccess.
                if (features != null && features.size() > 0) {
                    for (int i=0; i<features.size(); i++) {
                        Feature feature = (Feature)features.get(i);
                        String key = feature.getKey();
                        if (key.equals("essential") ) {
                            // Example: the server map holds achievements=3 and nothing is saved
                            // yet, so getAchievementsRevision reads the plist-built JSON, which
                            // reports 0. Since 3 != 0, syncAchievements runs. Once that response
                            // (revision 3) is saved, the next sync compares 3 with 3 and skips the
                            // download.
                            if (map.get("achievements").intValue() != getAchievementsRevision()) {
                                PNLog.i(LogFilter.MASTER,"Update achievements");
                                // Downloads save through the controller's app context, while the
                                // readers look up Preferences through mContext.
                                syncAchievements(pn.getAppContext());
                            }
                            if (map.get("leaderboards").intValue() != getLeaderboardsRevision()) {
                                PNLog.i(LogFilter.MASTER,"Update leaderboards");
                                syncLeaderboards(pn.getAppContext());
                            }
                        } else if ( key.equals("item") ) {
                            // Items, categories and merchandises each have their own revision and
                            // are compared and downloaded independently, so one can be refreshed
                            // while the others are kept.
                            if (map.get("items").intValue() != getItemsRevision()) {
                                PNLog.i(LogFilter.MASTER,"Update items");
                                syncItems(pn.getAppContext());
                            }
                            if (map.get("categories").intValue() != getCategoriesRevision()) {
                                PNLog.i(LogFilter.MASTER,"Update categories");
                                syncCategories(pn.getAppContext());
                            }
                            if (map.get("merchandises").intValue() != getMerchandisesRevision()) {
                                PNLog.i(LogFilter.MASTER,"Update merchandises");
                                syncMerchandises(pn.getAppContext());
                            }
                        } else if ( key.equals("match") ) {
                            if (map.get("lobbies").intValue() != getLobbiesRevision()) {
                                PNLog.i(LogFilter.MASTER,"Update lobbies");
                                syncLobbies(pn.getAppContext());
                            }
                            if (map.get("grades").intValue() != getGradesRevision()) {
                                PNLog.i(LogFilter.MASTER,"Update grades");
                                syncGrades(pn.getAppContext());
                            }
                        } else if ( key.equals("coin"))  {
                        } else if (key.equals("addon")) {
                        }
                    }
                }
                // Runs right after the download requests have been started. Their responses are
                // saved later, so reads made immediately after onSuccess can still return the old
                // data.
                listener.onSuccess();
            }
        });
        // Runs as soon as getGameRevision returns, before either listener method has necessarily
        // been called.
        hadSynchronized = true;
    }

    /**
     * Memoized plist parse of the achievements. It is used only while Preferences holds no
     * achievements JSON, and is cleared once saved data is found.
     */
    private List<Achievement> masterAchievementsCache = null;
    public List<Achievement> getAchievements() {
        // Saved server data takes precedence. When it exists the caller gets a fresh copy, because
        // getAchievementListFromPreferences copies it. When it does not, the caller gets the
        // memoized plist list itself, shared with every other caller.
        List<Achievement> items = getAchievementListFromPreferences();
        if (items != null) {
            masterAchievementsCache = null;
        } else {
            if(masterAchievementsCache == null){
                masterAchievementsCache = PlistParser.getLocalAchievements(mContext, getPlistPath());
            }
            items = masterAchievementsCache;
        }
        return items;
    }
    /**
     * Unlike achievements, items and leaderboards, categories are reparsed from the saved JSON (or
     * the plist) on every call, with no memoization.
     */
    public List<ItemCategory> getCategories() {
        List<ItemCategory> items = getCategoryListFromPreferences();
        if (items == null) {
            items = PlistParser.getLocalCategories(mContext, getPlistPath());
        }
        return items;
    }
    /**
     * Same source and fallback as getCategories, converted to a JSONArray through MiscUtil.
     */
    public JSONArray getCategoriesHashMap() {
        List<ItemCategory> items = getCategoryListFromPreferences();
        if (items == null) {
            items = PlistParser.getLocalCategories(mContext, getPlistPath());
        }
        return MiscUtil.convertToJSONArray(items);
    }
    /**
     * Parsed anew on every call. It falls back to the plist only when nothing is saved or the
     * saved JSON fails to parse; a saved document without a "grades" array gives an empty list.
     */
    public List<Grade> getGrades() {
        List<Grade> items = getGradeListFromPreferences();
        if (items == null) {
            items = PlistParser.getLocalGrades(mContext, getPlistPath());
        }
        return items;
    }
    /**
     * Memoized plist parse of the items, kept only while no items JSON is saved; getItems clears
     * it once saved data appears.
     */
    private List<Item> masterItemsCache = null;
    /**
     * When saved data exists, the returned list is the itemsFromPreCache object itself, not a
     * copy, so callers share one list. This differs from getAchievements.
     */
    public List<Item> getItems() {
        List<Item> items = getItemListFromPreferences();
        if (items != null) {
            masterItemsCache = null;
        } else {
            if(masterItemsCache == null){
                masterItemsCache = PlistParser.getLocalItems(mContext, getPlistPath());
            }
            items = masterItemsCache;
        }
        return items;
    }
    public JSONArray getItemsHashMap() {
        return MiscUtil.convertToJSONArray(getItems());
    }
    /**
     * Linear search that returns the first item whose id equals itemId parsed as an integer, or
     * null when none matches. The parse runs inside the loop, so a non-numeric itemId throws
     * NumberFormatException only when the list is not empty.
     */
    public Item findItemById(String itemId) {
        List<Item> items = getItems();
        for (Iterator<Item> iter = items.iterator(); iter.hasNext();) {
            Item item = (Item)iter.next();
            if (item.getItemId() == Integer.valueOf(itemId)) {
                return item;
            }
        }
        return null;
    }

    private List<Leaderboard> masterLeaderboardsCache = null;
    /**
     * Same precedence as getItems: saved JSON, which is cached in leaderboardsFromPreCache and
     * returned uncopied, and otherwise the memoized plist parse.
     */
    public List<Leaderboard> getLeaderboards() {
        List<Leaderboard> items = getLeaderboardListFromPreferences();
        if (items != null) {
            // server side data
            masterLeaderboardsCache = null;
        } else {
            // local plist data.
            if (masterLeaderboardsCache == null) {
                masterLeaderboardsCache = PlistParser.getLocalLeaderboards(mContext, getPlistPath());
            }
            items = masterLeaderboardsCache;
        }
        return items;
    }
    /**
     * Returns the first leaderboard with a matching id, or null. It searches whichever source
     * getLeaderboards picks, so results change once a sync has saved server data.
     */
    public Leaderboard getLeaderboardById(int leaderboardId) {
        List<Leaderboard> leaderboards = getLeaderboards();
        for (Iterator<Leaderboard> iter = leaderboards.iterator(); iter.hasNext();) {
            Leaderboard leaderboard = (Leaderboard)iter.next();
            if (leaderboard.getLeaderboardId() == leaderboardId) {
                return leaderboard;
            }
        }
        return null;
    }
    /**
     * No memoization; the saved JSON or the plist is parsed on every call.
     */
    public List<Lobby> getLobbies() {
        List<Lobby> items = getLobbyListFromPreferences();
        if (items == null) {
            items = PlistParser.getLocalLobbies(mContext, getPlistPath());
        }
        return items;
    }
    /**
     * No memoization, as with lobbies. PlistParser.getLocalMerchandis supplies the plist fallback.
     */
    public List<Merchandise> getMerchandises() {
        List<Merchandise> items = getMerchandiseListFromPreferences();
        if (items == null) {
            items = PlistParser.getLocalMerchandis(mContext, getPlistPath());
        }
        return items;
    }

    /**
     * Used when the plist has no theme entry.
     */
    private static final String DEFAULT_UI_THEME = "theme1";
    public String getTheme() {
        // The theme always comes from the plist; server sync never changes it.
        String theme = PlistParser.getLocalTheme(mContext, getPlistPath());
        // An empty value from the plist is replaced by DEFAULT_UI_THEME and logged as an error.
        if (theme.equals("")) {
            PNLog.e("theme is not described in PNOfflineSettings.");
            theme = DEFAULT_UI_THEME;
        }
        return theme;
    }

    /**
     * Return the Achievements in json format.
     * It references SharedPreferance.
     */
    public String getAchievementsAtJSONString () {
        // Saved text is returned as is, without being parsed or validated. The fallback has the
        // same shape the parsers expect: status, revision_number 0, and an "achievements" array
        // built from each plist entry's toJSONObject.
        String result = Preferences.getJsonForCurrentLanguage(mContext, ACHIEVEMENTS);
        if (result == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok");
                json.put("revision_number", 0);
                JSONArray arr = new JSONArray();
                List<Achievement> list = PlistParser.getLocalAchievements(mContext, getPlistPath());
                for (Achievement ac : list) {
                    arr.put(ac.toJSONObject());
                }
                json.put("achievements", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is never null here, so getAchievementsRevision always has a string to
            // parse.
            result = json.toString();
        }
        return result;
    }
    /**
     * Return the Categories in json format.
     * It references SharedPreferance.
     */
    public String getCategoriesAtJSONString () {
        // Same pattern as getAchievementsAtJSONString, with the list stored under "categories".
        // Because the fallback reports revision 0, any nonzero server revision triggers a
        // download.
        String result = Preferences.getJsonForCurrentLanguage(mContext, CATEGORIES);
        if (result == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok");
                json.put("revision_number", 0);
                JSONArray arr = new JSONArray();
                List<ItemCategory> list = PlistParser.getLocalCategories(mContext, getPlistPath());
                for (ItemCategory ca : list) {
                    arr.put(ca.toJSONObject());
                }
                json.put("categories", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = json.toString();
        }
        return result;
    }
    /**
     * Return the Grades in json format.
     * It references SharedPreferance.
     */
    public String getGradesAtJSONString () {
        // Same pattern, with the plist grades under "grades".
        String result = Preferences.getJsonForCurrentLanguage(mContext, GRADES);
        if (result == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok");
                json.put("revision_number", 0);
                JSONArray arr = new JSONArray();
                List<Grade> list = PlistParser.getLocalGrades(mContext, getPlistPath());
                for (Grade le : list) {
                    arr.put(le.toJSONObject());
                }
                json.put("grades", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = json.toString();
        }
        return result;
    }
    /**
     * Return the Items in json format.
     * It references SharedPreferance.
     */
    public String getItemsAtJSONString () {
        // Same pattern for items. The fallback is rebuilt from the plist on every call, and each
        // call logs a warning.
        String result = Preferences.getJsonForCurrentLanguage(mContext, ITEMS);
        if (result == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok");
                json.put("revision_number", 0);
                JSONArray arr = new JSONArray();
                PNLog.w("Call getLocalItems.");
                List<Item> list = PlistParser.getLocalItems(mContext, getPlistPath());
                for (Item it : list) {
                    arr.put(it.toJSONObject());
                }
                json.put("items", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = json.toString();
        }
        return result;
    }
    /**
     * Return the Leaderboards in json format.
     * It references SharedPreferance.
     */
    public String getLeaderboardsAtJSONString () {
        // Same pattern for leaderboards. getLeaderboardsRevision does not call this and reads
        // Preferences directly.
        String result = Preferences.getJsonForCurrentLanguage(mContext, LEADERBOARDS);
        if (result == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok");
                json.put("revision_number", 0);
                JSONArray arr = new JSONArray();
                List<Leaderboard> list = PlistParser.getLocalLeaderboards(mContext, getPlistPath());
                for (Leaderboard le : list) {
                    arr.put(le.toJSONObject());
                }
                json.put("leaderboards", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = json.toString();
        }
        return result;
    }
    /**
     * Return the Lobbies in json format.
     * It references SharedPreferance.
     */
    public String getLobbiesAtJSONString () {
        // Same pattern, with the plist lobbies under "lobbies".
        String result = Preferences.getJsonForCurrentLanguage(mContext, LOBBIES);
        if (result == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok");
                json.put("revision_number", 0);
                JSONArray arr = new JSONArray();
                List<Lobby> list = PlistParser.getLocalLobbies(mContext, getPlistPath());
                for (Lobby lo : list) {
                    arr.put(lo.toJSONObject());
                }
                json.put("lobbies", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = json.toString();
        }
        return result;
    }
    /**
     * Return the Merchandises in json format.
     * It references SharedPreferance.
     */
    public String getMerchandisesAtJSONString () {
        // Same pattern, with the plist merchandises under "merchandises".
        String result = Preferences.getJsonForCurrentLanguage(mContext, MERCHANDISES);
        if (result == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "ok");
                json.put("revision_number", 0);
                JSONArray arr = new JSONArray();
                List<Merchandise> list = PlistParser.getLocalMerchandis(mContext, getPlistPath());
                for (Merchandise me : list) {
                    arr.put(me.toJSONObject());
                }
                json.put("merchandises", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = json.toString();
        }
        return result;
    }
    public void setFeatures(List<String> features) {
        // TODO - 現時点では利用しない
    }

    /**
     * Each constant is used twice: as the Preferences key for a type's saved JSON, and as the name
     * of the array the parsers read from that JSON. Server responses are stored unchanged, so they
     * must carry their list under these names.
     */
    private static final String ACHIEVEMENTS = "achievements";
    private static final String CATEGORIES = "categories";
    private static final String GRADES = "grades";
    private static final String ITEMS = "items";
    private static final String LEADERBOARDS = "leaderboards";
    private static final String LOBBIES = "lobbies";
    private static final String MERCHANDISES = "merchandises";

    /**
     * Only the success callback is handled here. If the download fails, the previously saved JSON,
     * or the plist when nothing was saved, keeps being served.
     */
    private void syncAchievements(final Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        GameManager associationManager = garbevan.getGameManager();
        associationManager.achievements(new NullGameManagerListener() {
            @Override
            public void onGameAchievementsSuccess(String response) {
                // Dropping the parsed list makes the next getAchievementListFromPreferences
                // reparse from Preferences instead of returning the old parse.
                achievementsFromPreCache = null;
                Preferences.saveJsonForCurrentLanguage(context, ACHIEVEMENTS, response);
            }
        });
    }
    /**
     * Categories, grades, lobbies and merchandises keep no parsed cache, so saving the response is
     * enough for the next read to see it.
     */
    private void syncCategories(final Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        GameManager associationManager = garbevan.getGameManager();
        associationManager.categories(new NullGameManagerListener() {
            @Override
            public void onGameCategoriesSuccess(String response) {
                Preferences.saveJsonForCurrentLanguage(context, CATEGORIES, response);
            }
        });
    }
    private void syncGrades(final Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        GameManager associationManager = garbevan.getGameManager();
        associationManager.grades(new NullGameManagerListener() {
            @Override
            public void onGameGradesSuccess(String response) {
                Preferences.saveJsonForCurrentLanguage(context, GRADES, response);
            }
        });
    }
    private void syncItems(final Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        GameManager associationManager = garbevan.getGameManager();
        associationManager.items(new NullGameManagerListener() {
            @Override
            public void onGameItemsSuccess(String response) {
                Preferences.saveJsonForCurrentLanguage(context, ITEMS, response);
                // Runs after the save, so the next getItemListFromPreferences parses the new
                // response.
                itemsFromPreCache = null;
            }
        });
    }
    private void syncLeaderboards(final Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        GameManager associationManager = garbevan.getGameManager();
        associationManager.leaderboards(new NullGameManagerListener() {
            @Override
            public void onGameLeaderboardsSuccess(String response) {
                Preferences.saveJsonForCurrentLanguage(context, LEADERBOARDS, response);
                // Cleared after the save, for the same reason as itemsFromPreCache.
                leaderboardsFromPreCache = null;
            }
        });
    }
    private void syncLobbies(final Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        GameManager associationManager = garbevan.getGameManager();
        associationManager.lobbies(new NullGameManagerListener() {
            @Override
            public void onGameLobbiesSuccess(String response) {
                Preferences.saveJsonForCurrentLanguage(context, LOBBIES, response);
            }
        });
    }
    private void syncMerchandises(final Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        GameManager associationManager = garbevan.getGameManager();
        // Unlike the other downloads, this one needs the current user's game id, so a current user
        // must be set when merchandises are out of date.
        associationManager.merchandises(garbevan.getCurrentUser().getGameId(), new NullGameManagerListener() {
            @Override
            public void onGameMerchandisesSuccess(String response) {
                Preferences.saveJsonForCurrentLanguage(context, MERCHANDISES, response);
            }
        });
    }

    /**
     * Returns revision_number from the achievements JSON, whether saved or plist-built. It returns
     * 0 when the text cannot be parsed or lacks that key, because getInt then throws and the
     * initial 0 is kept.
     */
    private int getAchievementsRevision () {
        String achievementsJson = getAchievementsAtJSONString();
        int achievementsRivision = 0;
        if (achievementsJson != null) {
            try {
                JSONObject json = new JSONObject(achievementsJson);
                if (json != null) {
                    achievementsRivision = json.getInt("revision_number");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return achievementsRivision;
    }
    /**
     * Same as getAchievementsRevision, for categories.
     */
    private int getCategoriesRevision () {
        String categoriesJson = getCategoriesAtJSONString();
        int categoriesRivision = 0;
        if (categoriesJson != null) {
            try {
                JSONObject json = new JSONObject(categoriesJson);
                if (json != null) {
                    categoriesRivision = json.getInt("revision_number");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categoriesRivision;
    }
    /**
     * Same as getAchievementsRevision, for grades.
     */
    private int getGradesRevision () {
        String gradesJson = getGradesAtJSONString();
        int gradesRivision = 0;
        if (gradesJson != null) {
            try {
                JSONObject json = new JSONObject(gradesJson);
                if (json != null) {
                    gradesRivision = json.getInt("revision_number");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gradesRivision;
    }
    /**
     * Same as getAchievementsRevision, for items. When nothing is saved this builds the plist JSON
     * just to read revision 0.
     */
    private int getItemsRevision () {
        String itemsJson = getItemsAtJSONString();
        int itemsRivision = 0;
        if (itemsJson != null) {
            try {
                JSONObject json = new JSONObject(itemsJson);
                if (json != null) {
                    itemsRivision = json.getInt("revision_number");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemsRivision;
    }
    /**
     * Reads the saved leaderboards JSON directly and skips the plist fallback. With nothing saved
     * it returns 0, which matches what the fallback JSON would report.
     */
    private int getLeaderboardsRevision () {
        String leaderboardsJson = Preferences.getJsonForCurrentLanguage(mContext, LEADERBOARDS);
        int leaderboardRivision = 0;
        if (leaderboardsJson != null) {
            try {
                JSONObject json = new JSONObject(leaderboardsJson);
                if (json != null) {
                    leaderboardRivision = json.getInt("revision_number");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return leaderboardRivision;
    }
    /**
     * Returns revision_number from the lobbies JSON, or 0 on a parse failure or a missing key.
     */
    private int getLobbiesRevision () {
        String lobbiesJson = getLobbiesAtJSONString();
        int lobbiesRivision = 0;
        if (lobbiesJson != null) {
            try {
                JSONObject json = new JSONObject(getLobbiesAtJSONString());
                if (json != null) {
                    lobbiesRivision = json.getInt("revision_number");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lobbiesRivision;
    }
    /**
     * Returns revision_number from the merchandises JSON, or 0 on a parse failure or a missing
     * key.
     */
    private int getMerchandisesRevision () {
        String merchandisesJson = getMerchandisesAtJSONString();
        int merchandisesRivision = 0;
        if (merchandisesJson != null) {
            try {
                JSONObject json = new JSONObject(getMerchandisesAtJSONString());
                if (json != null) {
                    merchandisesRivision = json.getInt("revision_number");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return merchandisesRivision;
    }


    /**
     * Parsed copies of the saved JSON for the three types that are memoized. Each is filled on
     * first read and cleared by its sync callback after a new response is saved.
     */
    private List<Achievement> achievementsFromPreCache;
    private List<Item> itemsFromPreCache;
    private List<Leaderboard> leaderboardsFromPreCache;
    /**
     * The cached list is never handed out directly: each call returns a new list of new
     * Achievement objects, so callers can change them without affecting the cache. It returns null
     * when nothing is saved or parsing fails, which makes getAchievements fall back to the plist.
     */
    private List<Achievement> getAchievementListFromPreferences()  {
        if(achievementsFromPreCache != null ){
            return copyAchievementList(achievementsFromPreCache);
        }
        String json = Preferences.getJsonForCurrentLanguage(mContext, ACHIEVEMENTS);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                // jsonToAchievements throws when the "achievements" array is missing. The cache
                // then stays null, and the method returns null after printing the exception.
                achievementsFromPreCache = jsonToAchievements(jobj);
                return copyAchievementList(achievementsFromPreCache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Builds a list of the same size and fills it with one Achievement copy-constructor result per
     * cached element, keeping the original order.
     */
    private List<Achievement> copyAchievementList(List<Achievement> achievementsFromPreCache) {
        List<Achievement> result = new ArrayList<Achievement>(achievementsFromPreCache.size());
        for(Achievement a : achievementsFromPreCache){
            result.add(new Achievement(a));
        }
        return result;
    }
    /**
     * Returns null only when nothing is saved or the text is not a JSON object. A document without
     * a categories array gives an empty list, so no plist fallback happens in that case.
     */
    private List<ItemCategory> getCategoryListFromPreferences()  {
        String json = Preferences.getJsonForCurrentLanguage(mContext, CATEGORIES);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                return jsonToItemCategorys(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Returns the cached list itself. The assignment inside the return fills the cache on the
     * first successful parse, and a parse failure returns null and leaves the cache empty.
     */
    private List<Item> getItemListFromPreferences()  {
        if (itemsFromPreCache != null) {
            return itemsFromPreCache;
        }
        String json = Preferences.getJsonForCurrentLanguage(mContext, ITEMS);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                return itemsFromPreCache = jsonToItems(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Same caching as getItemListFromPreferences, for leaderboards.
     */
    private List<Leaderboard> getLeaderboardListFromPreferences()  {
        if (leaderboardsFromPreCache != null) {
            return leaderboardsFromPreCache;
        }

        String json = Preferences.getJsonForCurrentLanguage(mContext , LEADERBOARDS);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                return leaderboardsFromPreCache = jsonToLeaderboards(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    private List<Lobby> getLobbyListFromPreferences()  {
        String json = Preferences.getJsonForCurrentLanguage(mContext, LOBBIES);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                return jsonToLobbies(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * A parse failure returns null without printing anything, which sends getMerchandises to the
     * plist.
     */
    private List<Merchandise> getMerchandiseListFromPreferences() {
        String json = Preferences.getJsonForCurrentLanguage(mContext, MERCHANDISES);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                return jsonToMerchandises(jobj);
            } catch (JSONException e) {
            }
        }
        return null;
    }
    private List<Grade> getGradeListFromPreferences() {
        String json = Preferences.getJsonForCurrentLanguage(mContext, GRADES);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                return jsonToGrades(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses getJSONArray, so a missing or non-array "achievements" value throws. The other
     * converters use optJSONArray and return an empty list in that case.
     */
    private List<Achievement> jsonToAchievements(JSONObject json) throws JSONException {
        JSONArray jsons = json.getJSONArray(ACHIEVEMENTS);
        List<Achievement> achievements = new ArrayList<Achievement>();
        for (int i=0; i<jsons.length(); i++) {
            JSONObject tmp = jsons.getJSONObject(i);     
            achievements.add(new Achievement(tmp));
        }
        return achievements;
    }
    /**
     * optJSONObject yields null for an element that is not a JSON object, and that null is passed
     * on to ItemCategoryModel.
     */
    private List<ItemCategory> jsonToItemCategorys(JSONObject json) {
        JSONArray arr = json.optJSONArray(CATEGORIES);
        List<ItemCategory> categories = new ArrayList<ItemCategory>();
        if (arr != null) {
            for (int i=0; i<arr.length(); i++) {
                categories.add(new ItemCategory(new ItemCategoryModel(arr.optJSONObject(i))));
            }
        }
        return categories;
    }
    /**
     * Returns an empty list when the "items" array is absent; each element is wrapped as an
     * ItemModel before the Item is built.
     */
    private List<Item> jsonToItems(JSONObject json) {
        JSONArray arr = json.optJSONArray(ITEMS);
        List<Item> items = new ArrayList<Item>();
        if (arr != null) {
            for (int i=0; i<arr.length(); i++) {
                items.add(new Item(new ItemModel(arr.optJSONObject(i))));
            }
        }
        return items;
    }
    /**
     * Same conversion for leaderboards, through LeaderboardModel.
     */
    private List<Leaderboard> jsonToLeaderboards(JSONObject json) {
        JSONArray arr = json.optJSONArray(LEADERBOARDS);
        List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
        if (arr != null) {
            for (int i=0; i<arr.length(); i++) {
                JSONObject tmp = arr.optJSONObject(i);
                leaderboards.add(new Leaderboard(new LeaderboardModel(tmp)));
            }
        }
        return leaderboards;
    }
    /**
     * Same conversion for lobbies, through LobbyModel.
     */
    private List<Lobby> jsonToLobbies(JSONObject json) {
        JSONArray arr = json.optJSONArray(LOBBIES);
        List<Lobby> lobbies = new ArrayList<Lobby>();
        if (arr != null) {
            for (int i=0; i<arr.length(); i++) {
                lobbies.add(new Lobby(new LobbyModel(arr.optJSONObject(i))));
            }
        }
        return lobbies;
    }
    /**
     * Same conversion for merchandises, through MerchandiseModel.
     */
    private List<Merchandise> jsonToMerchandises(JSONObject json) {

        JSONArray arr = json.optJSONArray(MERCHANDISES);
        List<Merchandise> merchandises = new ArrayList<Merchandise>();
        if (arr != null) {
            for (int i=0; i<arr.length(); i++) {
                merchandises.add(new Merchandise(new MerchandiseModel(arr.optJSONObject(i))));
            }
        }
        return merchandises;
    }
    private List<Grade> jsonToGrades(JSONObject json) {
        JSONArray arr = json.optJSONArray(GRADES);
        List<Grade> grades = new ArrayList<Grade>();
        if (arr != null) {
            for (int i=0; i<arr.length(); i++) {
                // Grade is built straight from the JSON element, without a model wrapper.
                grades.add(new Grade(arr.optJSONObject(i)));
            }
        }
        return grades;
    }

    /**
     * Reads Config.mPlistPath on every call, so a change to that field affects the next plist
     * read.
     */
    private String getPlistPath() {
        return Config.mPlistPath;
    }
}
