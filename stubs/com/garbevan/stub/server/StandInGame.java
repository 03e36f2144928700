/* Stand-in for the game's server (part of GameServerStandIn): the game definition that the server
 * holds, i.e. its master data (leaderboards, achievements, categories, items, merchandises,
 * lobbies, grades), each kind with a revision number that goes up whenever a test replaces it. */
package com.garbevan.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StandInGame {

    /** The kinds of master data, named as in the /game/... paths and their answers. */
    public static final String[] KINDS = { "achievements", "categories", "grades", "items",
            "leaderboards", "lobbies", "merchandises" };

    private final Map<String, JSONArray> mData = new HashMap<String, JSONArray>();
    private final Map<String, Integer> mRevisions = new HashMap<String, Integer>();
    private String mId = "1";
    private String mName = "Stand-in game";
    private String mVersion = "1.0";
    private String mMarketUrl = "market://search?q=pname:jp.co.quatenor.usacolle";

    /**
     * A small game: two leaderboards (a high score kept by "max", a time kept by "min"), two
     * achievements, one category, a carrot item and a coin item, one merchandise, two lobbies and
     * two grades. Every kind starts at revision 1.
     */
    public StandInGame() {
        try {
            set("leaderboards", "[{\"id\":1,\"name\":\"High score\",\"sort_by\":\"max\",\"parser\":\"integer\"},"
                    + "{\"id\":2,\"name\":\"Best time\",\"sort_by\":\"min\",\"parser\":\"elapsed_time_to_second\"}]");
            set("achievements", "[{\"id\":1,\"name\":\"First hop\",\"description\":\"Play once\",\"value\":10,\"is_secret\":false},"
                    + "{\"id\":2,\"name\":\"Collector\",\"description\":\"Gather 100 carrots\",\"value\":20,\"is_secret\":true}]");
            set("categories", "[{\"id\":\"1\",\"name\":\"Food\"}]");
            set("items", "[{\"id\":1,\"name\":\"Carrot\",\"description\":\"A carrot\",\"max_quantity\":99,\"category_id\":\"1\",\"is_coin\":false},"
                    + "{\"id\":2,\"name\":\"Coin\",\"description\":\"A coin\",\"max_quantity\":-1,\"category_id\":\"1\",\"is_coin\":true}]");
            set("merchandises", "[{\"id\":\"1\",\"name\":\"Carrot pack\",\"item_id\":\"1\",\"description\":\"Ten carrots\",\"multiple\":10}]");
            // the server sends both version bounds of a lobby, JSON null for an unset one
            set("lobbies", "[{\"id\":1,\"name\":\"Beginners\",\"memberships_count\":0,\"min_version\":null,\"max_version\":null},"
                    + "{\"id\":2,\"name\":\"Experts\",\"memberships_count\":0,\"min_version\":null,\"max_version\":null}]");
            set("grades", "[{\"id\":1,\"name\":\"Rookie\",\"point\":0},{\"id\":2,\"name\":\"Expert\",\"point\":100}]");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces one kind with the given JSON array text and raises its revision. */
    public void set(String kind, String jsonArray) throws JSONException {
        set(kind, new JSONArray(jsonArray));
    }

    /** Replaces one kind with a copy of the entries and raises its revision. */
    public synchronized void set(String kind, JSONArray entries) throws JSONException {
        checkKind(kind);
        mData.put(kind, new JSONArray(entries.toString()));
        Integer revision = mRevisions.get(kind);
        mRevisions.put(kind, revision == null ? 1 : revision + 1);
    }

    /** A copy of one kind's entries. */
    public synchronized JSONArray get(String kind) throws JSONException {
        checkKind(kind);
        return new JSONArray(mData.get(kind).toString());
    }

    public synchronized int revision(String kind) {
        checkKind(kind);
        return mRevisions.get(kind);
    }

    /** The entry of one kind whose "id" is id (compared as text), or null. */
    public synchronized JSONObject find(String kind, String id) {
        JSONArray entries = mData.get(kind);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && entry.optString("id").equals(id)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized String getId() {
        return mId;
    }

    public synchronized String getName() {
        return mName;
    }

    /** The game's current version, reported to clients as "current_version". */
    public synchronized String getVersion() {
        return mVersion;
    }

    public synchronized void setVersion(String version) {
        mVersion = version;
    }

    /** The market page of the game's package, reported to clients as "market_url". */
    public synchronized String getMarketUrl() {
        return mMarketUrl;
    }

    private static void checkKind(String kind) {
        for (String known : KINDS) {
            if (known.equals(kind)) {
                return;
            }
        }
        throw new IllegalArgumentException("Unknown master data kind: " + kind);
    }
}
