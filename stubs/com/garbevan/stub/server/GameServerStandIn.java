/* Stand-in for the game's server: a plain HTTP server on the loopback that answers the SDK's API
 * paths (login, sessions, master data, leaderboards, achievements, items, users) from what clients
 * have sent it, kept in memory, and from the game definition it holds (StandInGame). Answers are
 * JSON with "status" "ok", or "error" with "code", "subcode" and "detail" as GarbevanError reads
 * them. */
package com.garbevan.stub.server;

import com.garbevan.api.util.Aes256;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServerStandIn {

    /** Paths that need a known "session" parameter. */
    private static final Set<String> SESSION_PATHS = new HashSet<String>(Arrays.asList(
            "/session/verify", "/session/touch", "/session/delete",
            "/game/revision", "/game/show", "/game/achievements", "/game/leaderboards", "/game/categories",
            "/game/items", "/game/merchandises", "/game/lobbies", "/game/grades", "/game/grade_status",
            "/leaderboard/post", "/leaderboard/increment", "/leaderboard/ranks", "/leaderboard/scores",
            "/leaderboard/latests", "/achievement/unlock", "/achievement/unlocks", "/achievement/unlocked",
            "/item/ownerships", "/item/acquire", "/item/consume", "/user/secure", "/user/show",
            "/user/update"));

    /** Paths sent through DedupTask: they carry "dedup_counter" and its "verifier". */
    private static final Set<String> DEDUP_PATHS = new HashSet<String>(Arrays.asList(
            "/leaderboard/post", "/leaderboard/increment", "/achievement/unlock", "/item/acquire",
            "/item/consume"));

    static {
        SESSION_PATHS.addAll(StandInMatch.PATHS);
        DEDUP_PATHS.add("/match/finish");
    }

    /** The API's paths sit under this root, as InternalSettings.mEndpointBase has it. */
    private static final String API_ROOT = "/api";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** The server started last; the static hooks act on it. */
    private static volatile GameServerStandIn sCurrent;
    private static int sLoginsToRefuse;

    private final String mGameKey;
    private final String mGameSecret;
    private final StandInGame mGame = new StandInGame();
    private final StandInPurchases mPurchases = new StandInPurchases(mGame);
    private final DashboardStandIn mDashboard = new DashboardStandIn();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private StandInMatch mMatch;

    final Map<Integer, Player> mPlayers = new LinkedHashMap<Integer, Player>();
    /** Plain user key to its user id; 0 for a generated key that no login has used yet. */
    private final Map<String, Integer> mUserKeys = new HashMap<String, Integer>();
    /** Device id (the decrypted udid) to user id. */
    private final Map<String, Integer> mDevices = new HashMap<String, Integer>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private int mLastUserId = 0;
    private final StandInSplashes mSplashes = new StandInSplashes();
    private final StandInReports mReports = new StandInReports();
    private final StandInUsers mUsers = new StandInUsers();
    /** The Facebook links: /social/* and /facebook/*. */
    private final SocialLinks mSocialLinks = new SocialLinks();

    static class Player {
        int id;
        String username;
        String fullname;
        String email;
        String password;
        boolean secured;
        /**
         * A guest until the player registers: the SDK takes a user as no guest once /user/update
         * answers (GarbevanController.updateUser), and keeps a guest's scores and unlocks local.
         */
        boolean registered;
        String userKey;
        int gradePoint;
        /** Unlocked achievement ids, in unlock order. */
        final Set<Integer> achievements = new LinkedHashSet<Integer>();
        /** Leaderboard id to its postings { time millis, value, 1 if an increment }. */
        final Map<Integer, List<long[]>> postings = new HashMap<Integer, List<long[]>>();
        /** Item id to owned quantity. */
        final Map<String, Long> items = new LinkedHashMap<String, Long>();
    }

    private static class Session {
        String id;
        Player player;
        /** Dedup counter to the answer already given for it. */
        final Map<String, String> answers = new HashMap<String, String>();
    }

    /**
     * @param gameKey    the only game key accepted
     * @param gameSecret the secret shared with the client, used for user keys and verifiers
     */
    public GameServerStandIn(String gameKey, String gameSecret) {
        mGameKey = gameKey;
        mGameSecret = gameSecret;
    }

    /** Starts listening on 127.0.0.1 at a free port. */
    public synchronized GameServerStandIn start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext(API_ROOT, this::handle);
        mServer.createContext(StandInSplashes.IMAGES, mSplashes::sendImage);
        mDashboard.start(mServer);
        mServer.start();
        mMatch = new StandInMatch(this::addGradePoint).start();
        sCurrent = this;
        return this;
    }

    /** The match side: rooms, matches, the back channel and the UDP match server. */
    public StandInMatch getMatch() {
        return mMatch;
    }

    public void stop() {
        HttpServer server;
        synchronized (this) {
            server = mServer;
            mServer = null;
            if (sCurrent == this) {
                sCurrent = null;
            }
        }
        // Stopped without the lock: it waits for its handler thread, which may be waiting for the lock.
        if (server != null) {
            server.stop(0);
            mMatch.stop();
        }
    }

    /** "http://127.0.0.1:PORT/api", the value for InternalSettings.mEndpointBase. */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + API_ROOT;
    }

    /** The game definition; a test may change its master data. */
    public StandInGame getGame() {
        return mGame;
    }

    /** The game's splashes and what clients report about them. */
    public StandInSplashes getSplashes() {
        return mSplashes;
    }

    /** Funnel steps, reports, transferred devices and the game's versions. */
    public StandInReports getReports() {
        return mReports;
    }

    /** The purchase paths; a test gives them the market's key or Amazon's receipts. */
    public StandInPurchases getPurchases() {
        return mPurchases;
    }

    /** The dashboard's side: the web UI theme and the privacy policy agreements. */
    public DashboardStandIn getDashboard() {
        return mDashboard;
    }

    /** The user key of a new player, as a player who has played before keeps it. */
    public synchronized String issueUserKey() {
        return newPlayer(null).userKey;
    }

    /** A registered (secured) user who logs in with the name and password; returns the user id. */
    public synchronized int addUser(String username, String password) {
        Player player = newPlayer(null);
        player.username = username;
        player.password = password;
        player.secured = true;
        player.registered = true;
        return player.id;
    }

    /** Another registered player, named username, who has posted value on a leaderboard. */
    public synchronized void addPlayerWithScore(String username, int leaderboardId, long value) {
        Player player = newPlayer(null);
        player.username = username;
        player.registered = true;
        List<long[]> postings = new ArrayList<long[]>();
        postings.add(new long[] { System.currentTimeMillis(), value, 0 });
        player.postings.put(leaderboardId, postings);
    }

    /** The Twitter link's paths (TwitterPaths) and what they keep. */
    private final TwitterPaths mTwitter = new TwitterPaths();
    private final TwitterPaths.Users mTwitterUsers = new TwitterPaths.Users() {
        public JSONObject json(int userId) throws JSONException {
            return userJson(mPlayers.get(userId));
        }

        public Integer find(String user) {
            Player player = findPlayer(user);
            return player == null ? null : player.id;
        }
    };

    public TwitterPaths getTwitter() {
        return mTwitter;
    }

    /** Adds a user who has linked the Twitter account elsewhere (no tokens here); returns its id. */
    public synchronized int addTwitterUser(String username, long twitterId) {
        Player player = newPlayer(null);
        player.username = username;
        mTwitter.link(player.id, twitterId, null, null);
        return player.id;
    }

    /** Adds a user who has linked the Facebook account elsewhere; returns its id. */
    public synchronized int addFacebookUser(String username, String facebookId) {
        Player player = newPlayer(null);
        player.username = username;
        mSocialLinks.link(player.id, facebookId);
        return player.id;
    }

    /** The next count session creations (any login path) are refused. */
    public static synchronized void refuseNextLogins(int count) {
        sLoginsToRefuse = count;
    }

    /** How many of the refusals asked for are still to come. */
    public static synchronized int loginsToRefuse() {
        return sLoginsToRefuse;
    }

    /** Forgets a session of the running server, so later requests with it get invalid_session. */
    public static void dropSession(String sessionId) {
        GameServerStandIn server = sCurrent;
        if (server != null) {
            synchronized (server) {
                server.mSessions.remove(sessionId);
            }
        }
    }

    private static synchronized boolean takeLoginRefusal() {
        if (sLoginsToRefuse > 0) {
            sLoginsToRefuse--;
            return true;
        }
        return false;
    }

    /* HTTP */

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API_ROOT.length());
        int status = 200;
        String body;
        try {
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            synchronized (this) {
                body = answer(path, params);
            }
            if (body == null) {
                status = 404;
                body = error("invalid_api_method", "unknown_path", "No such path: " + path);
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"status\":\"error\",\"code\":\"unknown\",\"subcode\":\"\",\"detail\":"
                    + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** The answer body for one request, or null for an unknown path. */
    private String answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
        case "/session/generate_userkey":
            return generateUserKey(p);
        case "/session/create":
        case "/session/create_by_userkey":
        case "/session/create_by_password":
        case "/session/create_by_social":
            return login(path, p);
        }
        if (TwitterPaths.PATHS.contains(path)) {
            Session social = mSessions.get(p.get("session"));
            if (social == null) {
                return error("invalid_session", "session_notfound", "Unknown session");
            }
            String answer = mTwitter.answer(path, social.player.id, p, mTwitterUsers, mGameSecret);
            if (answer != null) {
                return answer;
            }
        }
        if (SocialLinks.PATHS.contains(path)) {
            Session session = mSessions.get(p.get("session"));
            return session == null ? error("invalid_session", "session_notfound", "Unknown session")
                    : mSocialLinks.answer(path, session.player.id, p, () -> userJson(session.player), mTwitter.following());
        }
        if (DashboardStandIn.PATHS.contains(path)) {
            Session session = mSessions.get(p.get("session"));
            return mDashboard.answer(path, session == null ? null : session.player.id);
        }
        if (!SESSION_PATHS.contains(path) && !path.startsWith("/purchase/") && !StandInSplashes.PATHS.contains(path)
                && !StandInReports.PATHS.contains(path) && !StandInUsers.PATHS.contains(path)) {
            return null;
        }
        Session session = mSessions.get(p.get("session"));
        if (session == null) {
            return error("invalid_session", "session_notfound", "Unknown session");
        }
        if (path.startsWith("/purchase/")) {
            return mPurchases.answer(path, session.player.id, session.player.items, p);
        }
        if (StandInSplashes.PATHS.contains(path)) {
            return mSplashes.answer(path, session.player.id, p);
        }
        if (StandInReports.PATHS.contains(path)) {
            return mReports.answer(this, path, session.player.id, p);
        }
        if (StandInUsers.PATHS.contains(path)) {
            return mUsers.answer(this, path, session.player, p);
        }
        if (!DEDUP_PATHS.contains(path)) {
            return answer(path, session, p);
        }
        // A repeated counter gets the answer already given, so a resent request is not applied
        // twice.
        String counter = p.get("dedup_counter");
        if (counter == null || !sha1Hex(mGameSecret + session.id + counter).equalsIgnoreCase(p.get("verifier"))) {
            return error("invalid_parameter", "verifier", "Bad dedup counter or verifier");
        }
        String answer = session.answers.get(counter);
        if (answer == null) {
            answer = answer(path, session, p);
            session.answers.put(counter, answer);
        }
        return answer;
    }

    private String answer(String path, Session s, Map<String, String> p) throws Exception {
        Player player = s.player;
        switch (path) {
        case "/session/verify":
        case "/session/touch":
            return ok();
        case "/session/delete":
            mSessions.remove(s.id);
            return ok();
        case "/game/revision":
            return gameRevision();
        case "/game/show":
            return ok("game", gameJson());
        case "/game/achievements":
        case "/game/leaderboards":
        case "/game/categories":
        case "/game/items":
        case "/game/merchandises":
        case "/game/lobbies":
        case "/game/grades":
            String kind = path.substring("/game/".length());
            return ok("revision_number", mGame.revision(kind), kind, mGame.get(kind));
        case "/leaderboard/post":
            return postScore(player, p, false);
        case "/leaderboard/increment":
            return postScore(player, p, true);
        case "/leaderboard/ranks":
            return ranks(player, p);
        case "/leaderboard/scores":
            return scores(p);
        case "/leaderboard/latests":
            return latests(player, p);
        case "/achievement/unlock":
            return unlockAchievements(player, p);
        case "/item/ownerships":
            return ok("ownerships", ownerships(player, player.items.keySet()));
        case "/item/acquire":
            return changeItems(player, p, true);
        case "/item/consume":
            return changeItems(player, p, false);
        case "/user/secure":
            return secureUser(player, p);
        case "/user/update":
            return updateUser(player, p);
        }
        if (StandInMatch.PATHS.contains(path)) {
            return mMatch.answer(path, s.id, userJson(player), p);
        }
        // The rest read about the user named by "user" (a username or an id), by default the
        // session's own.
        String user = opt(p, "user");
        Player target = user == null ? player : findPlayer(user);
        if (target == null) {
            return error("not_found", "user_notfound", "Unknown user: " + user);
        }
        switch (path) {
        case "/achievement/unlocks":
            return ok("unlocks", unlockedAchievements(target));
        case "/achievement/unlocked":
            return ok("achievements", unlockedAchievements(target));
        case "/game/grade_status":
            return ok("grade_status", obj("grade_point", target.gradePoint, "grade", gradeFor(target.gradePoint)));
        default: // "/user/show"
            return ok("user", userJson(target));
        }
    }

    /* Login */

    private String generateUserKey(Map<String, String> p) throws Exception {
        if (!mGameKey.equals(p.get("game_key"))) {
            return error("invalid_parameter", "game_key", "Unknown game key");
        }
        String time = p.get("time");
        if (time == null || !hmacSha1Hex(time, mGameSecret).equalsIgnoreCase(p.get("verifier"))) {
            return error("invalid_parameter", "verifier", "Bad verifier");
        }
        String userKey = newToken();
        mUserKeys.put(userKey, 0);
        return ok("userkey", Aes256.getString(mGameSecret, userKey));
    }

    private String login(String path, Map<String, String> p) throws Exception {
        if (!mGameKey.equals(p.get("game_key"))) {
            return error("invalid_parameter", "game_key", "Unknown game key");
        }
        if (takeLoginRefusal()) {
            return error("invalid_user_credentials", "refused", "Login refused");
        }
        String tooOld = mReports.checkVersion(p.get("version"));
        if (tooOld != null) {
            return tooOld;
        }
        Player player;
        if (path.equals("/session/create")) {
            // The udid is "!" followed by the device id encrypted with the game secret; the
            // verifier is the SHA-1 of the secret followed by the device id.
            String udid = p.get("udid");
            String device = udid != null && udid.startsWith("!") ? Aes256.decryptString(mGameSecret, udid.substring(1)) : null;
            if (device == null) {
                return error("invalid_parameter", "udid", "Bad udid");
            }
            if (!sha1Hex(mGameSecret + device).equalsIgnoreCase(p.get("verifier"))) {
                return error("invalid_parameter", "verifier", "Bad verifier");
            }
            Integer userId = mDevices.get(device);
            player = userId == null ? newPlayer(null) : mPlayers.get(userId);
            mDevices.put(device, player.id);
        } else if (path.equals("/session/create_by_userkey")) {
            String encrypted = p.get("userkey");
            String userKey = encrypted == null ? null : Aes256.decryptString(mGameSecret, encrypted);
            Integer userId = userKey == null ? null : mUserKeys.get(userKey);
            if (userId == null) {
                return error("invalid_user_credentials", "userkey", "Unknown user key");
            }
            // A generated key makes its user at its first login.
            player = userId == 0 ? newPlayer(userKey) : mPlayers.get(userId);
        } else if (path.equals("/session/create_by_social")) {
            // Twitter links only: the user linked to the account of the access token
            Integer userId = "twitter".equals(p.get("network")) ? mTwitter.linkedTo(p.get("token")) : null;
            if (userId == null) {
                return error("not_found", "user_notfound", "No user linked to this account");
            }
            player = mPlayers.get(userId);
        } else {
            player = null;
            for (Player candidate : mPlayers.values()) {
                if (candidate.secured && candidate.username.equals(p.get("user"))
                        && candidate.password.equals(p.get("password"))) {
                    player = candidate;
                }
            }
            if (player == null) {
                return error("invalid_credentials", "password", "Wrong user name or password");
            }
        }
        Session session = new Session();
        session.id = newToken();
        session.player = player;
        mSessions.put(session.id, session);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ok("session", obj("id", session.id, "public_id", newToken(), "created_at", format.format(new Date()),
                "userkey", Aes256.getString(mGameSecret, player.userKey), "user", userJson(player),
                "game", gameJson(), "splashes", mSplashes.current()));
    }

    /** A new guest user owning userKey, or a new user key when null. */
    private Player newPlayer(String userKey) {
        Player player = new Player();
        player.id = ++mLastUserId;
        player.username = "player" + player.id;
        player.userKey = userKey != null ? userKey : newToken();
        mPlayers.put(player.id, player);
        mUserKeys.put(player.userKey, player.id);
        return player;
    }

    /**
     * The device (its plain id) logs in as the user from now on, when the verifier is the SHA-1 of
     * the secret followed by the device id; false otherwise.
     */
    boolean assignDevice(String device, String verifier, int userId) throws Exception {
        if (device == null || !sha1Hex(mGameSecret + device).equalsIgnoreCase(verifier)) {
            return false;
        }
        mDevices.put(device, userId);
        return true;
    }

    /** For the match side: adds to a player's grade point (not below 0); its user JSON or null. */
    private JSONObject addGradePoint(String username, int points) throws JSONException {
        Player player = findPlayer(username);
        if (player == null) {
            return null;
        }
        player.gradePoint = Math.max(0, player.gradePoint + points);
        return userJson(player);
    }

    Player findPlayer(String user) {
        for (Player player : mPlayers.values()) {
            if (player.username.equals(user) || String.valueOf(player.id).equals(user)) {
                return player;
            }
        }
        return null;
    }

    private String secureUser(Player player, Map<String, String> p) throws JSONException {
        String username = opt(p, "username");
        String password = opt(p, "password");
        if (username == null || password == null) {
            return error("missing_parameter", username == null ? "username" : "password", "Missing parameter");
        }
        Player holder = findPlayer(username);
        if (holder != null && holder != player) {
            return error("already_exists", "username", "User name already taken");
        }
        player.username = username;
        player.fullname = opt(p, "fullname");
        player.email = opt(p, "email");
        player.password = password;
        player.secured = true;
        player.registered = true;
        return ok("user", userJson(player));
    }

    /** Registers the player, under a new user name when one is given. */
    private String updateUser(Player player, Map<String, String> p) throws JSONException {
        String username = opt(p, "username");
        if (username != null) {
            Player holder = findPlayer(username);
            if (holder != null && holder != player) {
                return error("already_exists", "username", "User name already taken");
            }
            player.username = username;
        }
        player.registered = true;
        return ok("user", userJson(player));
    }

    /* Game */

    private String gameRevision() throws JSONException {
        JSONObject revision = obj("assets", 1, "features", 1, "versions", 1);
        int total = 3;
        for (String kind : StandInGame.KINDS) {
            revision.put(kind, mGame.revision(kind));
            total += mGame.revision(kind);
        }
        revision.put("total", total);
        return ok("revision", revision);
    }

    private JSONObject gameJson() throws JSONException {
        String version = mGame.getVersion();
        JSONArray features = new JSONArray();
        for (String key : new String[] { "essential", "item", "match" }) {
            features.put(obj("key", key));
        }
        return obj("id", mGame.getId(), "name", mGame.getName(), "features", features,
                "current_version", obj("name", version, "value", version, "is_current", true),
                "market_url", mGame.getMarketUrl(), "manifest_url", mDashboard.getManifestUrl());
    }

    JSONObject userJson(Player player) throws JSONException {
        int point = 0;
        for (Integer id : player.achievements) {
            JSONObject achievement = mGame.find("achievements", String.valueOf(id));
            point += achievement == null ? 0 : achievement.optInt("value");
        }
        int total = 0;
        JSONArray achievements = mGame.get("achievements");
        for (int i = 0; i < achievements.length(); i++) {
            total += achievements.getJSONObject(i).optInt("value");
        }
        JSONObject enrollment = obj("game", obj("id", mGame.getId(), "name", mGame.getName()),
                "achievement_status", obj("achievement_point", point, "achievement_total", total));
        JSONObject grade = gradeFor(player.gradePoint);
        if (grade != null) {
            enrollment.put("grade_status", obj("grade_point", player.gradePoint, "grade", grade));
        }
        JSONArray items = mGame.get("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optBoolean("is_coin")) {
                String coin = items.getJSONObject(i).optString("id");
                Long quantity = player.items.get(coin);
                enrollment.put("coin_ownership", obj("item_id", coin, "quantity", quantity == null ? 0 : quantity));
            }
        }
        return mTwitter.describe(player.id, mSocialLinks.withLinks(player.id, obj("id", player.id, "username", player.username, "fullname", player.fullname, "email", player.email,
                "is_guest", !player.registered, "is_secured", player.secured, "enrollment", enrollment)));
    }

    /** The highest grade whose point is reached, or null when there is none. */
    private JSONObject gradeFor(int gradePoint) throws JSONException {
        JSONObject result = null;
        JSONArray grades = mGame.get("grades");
        for (int i = 0; i < grades.length(); i++) {
            JSONObject grade = grades.getJSONObject(i);
            if (grade.optInt("point") <= gradePoint && (result == null || grade.optInt("point") > result.optInt("point"))) {
                result = grade;
            }
        }
        return result;
    }

    /* Leaderboards */

    private String postScore(Player player, Map<String, String> p, boolean increment) throws JSONException {
        JSONObject board = mGame.find("leaderboards", String.valueOf(p.get("leaderboard")));
        if (board == null) {
            return error("invalid_parameter", "leaderboard_notfound", "Unknown leaderboard");
        }
        long value;
        try {
            value = Long.parseLong(p.get("scores"));
        } catch (NumberFormatException e) {
            return error("invalid_parameter", "scores", "Bad score");
        }
        int boardId = board.optInt("id");
        List<long[]> postings = player.postings.get(boardId);
        if (postings == null) {
            postings = new ArrayList<long[]>();
            player.postings.put(boardId, postings);
        }
        postings.add(new long[] { System.currentTimeMillis(), value, increment ? 1 : 0 });
        return ok("scores", new JSONArray().put(obj("value", score(player, board, 0), "user", userJson(player))));
    }

    /**
     * The player's score from the postings made since the given time: increments add up, plain
     * posts keep the best by the board's "sort_by" ("min" keeps the lowest, otherwise the
     * highest). Null when there is none.
     */
    private static Long score(Player player, JSONObject board, long since) {
        List<long[]> postings = player.postings.get(board.optInt("id"));
        if (postings == null) {
            return null;
        }
        boolean min = "min".equals(board.optString("sort_by"));
        Long score = null;
        for (long[] posting : postings) {
            if (posting[0] < since) {
                continue;
            }
            if (posting[2] == 1) {
                score = (score == null ? 0 : score) + posting[1];
            } else if (score == null || (min ? posting[1] < score : posting[1] > score)) {
                score = posting[1];
            }
        }
        return score;
    }

    /** Start of a period: the last day, week or 30 days; anything else ("forever") means all. */
    private static long since(String period) {
        long now = System.currentTimeMillis();
        if (period == null) {
            return 0;
        }
        switch (period) {
        case "today":
        case "day":
        case "daily":
            return now - DAY_MILLIS;
        case "week":
        case "weekly":
            return now - 7 * DAY_MILLIS;
        case "month":
        case "monthly":
            return now - 30 * DAY_MILLIS;
        default:
            return 0;
        }
    }

    /** The players with a score in the period, best first (ties by user id). */
    private List<Player> standings(final JSONObject board, final long since) {
        List<Player> players = new ArrayList<Player>();
        for (Player player : mPlayers.values()) {
            if (score(player, board, since) != null) {
                players.add(player);
            }
        }
        final boolean min = "min".equals(board.optString("sort_by"));
        Collections.sort(players, (a, b) -> {
            int order = Long.compare(score(a, board, since), score(b, board, since));
            return order != 0 ? (min ? order : -order) : Integer.compare(a.id, b.id);
        });
        return players;
    }

    private String ranks(Player player, Map<String, String> p) throws JSONException {
        String user = opt(p, "user");
        Player target = user == null ? player : findPlayer(user);
        if (target == null) {
            return error("not_found", "user_notfound", "Unknown user: " + user);
        }
        long since = since(opt(p, "period"));
        JSONArray ranks = new JSONArray();
        for (String id : ids(p.get("leaderboards"))) {
            JSONObject board = mGame.find("leaderboards", id);
            if (board == null) {
                continue;
            }
            List<Player> standings = standings(board, since);
            Long score = score(target, board, since);
            int rank = -1;
            if (score != null) {
                rank = 1;
                for (Player other : standings) {
                    long otherScore = score(other, board, since);
                    if ("min".equals(board.optString("sort_by")) ? otherScore < score : otherScore > score) {
                        rank++;
                    }
                }
            }
            ranks.put(obj("value", rank, "total", standings.size(), "is_ranked", score != null, "leaderboard", board,
                    "score", score == null ? null : obj("value", score, "user", userJson(target))));
        }
        return ok("ranks", ranks);
    }

    private String scores(Map<String, String> p) throws JSONException {
        JSONObject board = mGame.find("leaderboards", String.valueOf(p.get("leaderboard")));
        if (board == null) {
            return error("invalid_parameter", "leaderboard_notfound", "Unknown leaderboard");
        }
        long since = since(opt(p, "period"));
        List<Player> standings = standings(board, since);
        String reverse = opt(p, "reverse");
        if ("true".equals(reverse) || "1".equals(reverse)) {
            Collections.reverse(standings);
        }
        int offset = Math.max(0, Integer.parseInt(p.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(p.getOrDefault("limit", "-1"));
        JSONArray scores = new JSONArray();
        for (int i = offset; i < standings.size() && (limit < 0 || i < offset + limit); i++) {
            scores.put(obj("value", score(standings.get(i), board, since), "user", userJson(standings.get(i))));
        }
        return ok("scores", scores);
    }

    /** The player's current score on each listed leaderboard that has one. */
    private String latests(Player player, Map<String, String> p) throws JSONException {
        JSONArray latests = new JSONArray();
        for (String id : ids(p.get("leaderboards"))) {
            JSONObject board = mGame.find("leaderboards", id);
            Long score = board == null ? null : score(player, board, 0);
            if (score != null) {
                latests.put(obj("leaderboard", obj("id", board.optInt("id")), "score", obj("value", score)));
            }
        }
        return ok("latests", latests);
    }

    /* Achievements */

    private String unlockAchievements(Player player, Map<String, String> p) throws JSONException {
        List<JSONObject> requested = new ArrayList<JSONObject>();
        for (String id : ids(p.get("achievements"))) {
            JSONObject achievement = mGame.find("achievements", id);
            if (achievement == null) {
                return error("invalid_parameter", "achievement_notfound", "Unknown achievement: " + id);
            }
            requested.add(achievement);
        }
        JSONArray unlocked = new JSONArray();
        for (JSONObject achievement : requested) {
            if (player.achievements.add(achievement.optInt("id"))) {
                unlocked.put(achievement);
            }
        }
        return ok("achievements", unlocked);
    }

    private JSONArray unlockedAchievements(Player player) {
        JSONArray unlocked = new JSONArray();
        for (Integer id : player.achievements) {
            JSONObject achievement = mGame.find("achievements", String.valueOf(id));
            if (achievement != null) {
                unlocked.put(achievement);
            }
        }
        return unlocked;
    }

    /* Items */

    private JSONArray ownerships(Player player, Set<String> itemIds) throws JSONException {
        JSONArray ownerships = new JSONArray();
        for (String itemId : itemIds) {
            Long quantity = player.items.get(itemId);
            ownerships.put(obj("item_id", itemId, "quantity", quantity == null ? 0 : quantity));
        }
        return ownerships;
    }

    /**
     * Adds or takes the quantities, paired by position with the item ids. Nothing changes when
     * any pair is refused; an acquire stops at the item's max_quantity (negative = no limit).
     */
    private String changeItems(Player player, Map<String, String> p, boolean acquire) throws JSONException {
        List<String> itemIds = ids(p.get("items"));
        List<String> quantities = ids(p.get("quantities"));
        if (itemIds.isEmpty() || itemIds.size() != quantities.size()) {
            return error("invalid_parameter", "quantities", "Items and quantities do not pair up");
        }
        Map<String, Long> changed = new LinkedHashMap<String, Long>();
        for (int i = 0; i < itemIds.size(); i++) {
            JSONObject item = mGame.find("items", itemIds.get(i));
            long quantity;
            try {
                quantity = Long.parseLong(quantities.get(i));
            } catch (NumberFormatException e) {
                quantity = -1;
            }
            if (item == null || quantity < 0) {
                return error("invalid_parameter", item == null ? "item_notfound" : "quantity", "Bad item or quantity");
            }
            String itemId = item.optString("id");
            Long owned = changed.containsKey(itemId) ? changed.get(itemId) : player.items.get(itemId);
            long current = owned == null ? 0 : owned;
            long max = item.optLong("max_quantity", -1);
            if (acquire) {
                current = max < 0 ? current + quantity : Math.min(max, current + quantity);
            } else if (current < quantity) {
                return error("invalid_parameter", "not_enough_quantity", "Not enough of item " + itemId);
            } else {
                current -= quantity;
            }
            changed.put(itemId, current);
        }
        player.items.putAll(changed);
        return ok("ownerships", ownerships(player, changed.keySet()));
    }

    /* Helpers */

    /** The comma-separated values, empty ones (such as after a trailing comma) left out. */
    private static List<String> ids(String joined) {
        List<String> ids = new ArrayList<String>();
        if (joined != null) {
            for (String id : joined.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /** A parameter, or null when absent, empty or "null" (how the SDK's GET sends a null value). */
    private static String opt(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null || value.isEmpty() || value.equals("null") ? null : value;
    }

    /** A JSON object from name, value pairs; null values are left out. */
    static JSONObject obj(Object... namesAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return json;
    }

    static String ok(Object... namesAndValues) throws JSONException {
        JSONObject json = obj(namesAndValues);
        json.put("status", "ok");
        return json.toString();
    }

    static String error(String code, String subcode, String detail) throws JSONException {
        return obj("status", "error", "code", code, "subcode", subcode, "detail", detail).toString();
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        return hex(bytes);
    }

    private static String sha1Hex(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hmacSha1Hex(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Starts a server and prints its base URL. Arguments: game key and game secret (default the
     * app's YOUR_GAME_KEY / YOUR_GAME_SECRET). Aes256 needs AES/CBC/PKCS7Padding and AES
     * parameters taken from a raw IV, which a plain JVM's own providers lack, so Bouncy Castle is
     * put first when it is on the class path.
     */
    public static void main(String[] args) throws Exception {
        try {
            Security.insertProviderAt((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                    .getDeclaredConstructor().newInstance(), 1);
        } catch (ClassNotFoundException e) {
            System.err.println("Bouncy Castle is not on the class path: user keys cannot be encrypted.");
        }
        GameServerStandIn server = new GameServerStandIn(args.length > 0 ? args[0] : "YOUR_GAME_KEY",
                args.length > 1 ? args[1] : "YOUR_GAME_SECRET").start();
        System.out.println(server.getBaseUrl());
        System.out.println("match: " + StandInMatch.HOST + ", back channel port " + server.getMatch().getBackChannelPort()
                + ", UDP port " + server.getMatch().getUdpPort());
    }
}
