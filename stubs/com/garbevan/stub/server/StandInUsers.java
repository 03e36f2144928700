/* Stand-in for the game's server (part of GameServerStandIn): the user paths besides show, secure,
 * update and follow: search by name (/user/search), followers and
 * followees (/user/followers, /user/followees, /user/unfollow; who follows whom is what
 * TwitterPaths keeps for /user/follow), and blocking (/user/block, /user/unblock,
 * /user/blockees), kept in memory. */
package com.garbevan.stub.server;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInUsers {

    /** The API paths answered here; they need a session. */
    static final Set<String> PATHS = new HashSet<String>(Arrays.asList("/user/search",
            "/user/followers", "/user/followees", "/user/unfollow", "/user/block", "/user/unblock",
            "/user/blockees"));

    /** User id to the ids of the users they block, in order. */
    private final Map<Integer, Set<Integer>> mBlocks = new HashMap<Integer, Set<Integer>>();

    String answer(GameServerStandIn server, String path, GameServerStandIn.Player me, Map<String, String> p)
            throws JSONException {
        if (path.equals("/user/search")) {
            String query = p.get("query") == null ? "" : p.get("query");
            List<GameServerStandIn.Player> found = new ArrayList<GameServerStandIn.Player>();
            for (GameServerStandIn.Player player : server.mPlayers.values()) {
                if (player != me && player.username.contains(query)) {
                    found.add(player);
                }
            }
            return GameServerStandIn.ok("users", page(server, me, found, p));
        }
        if (path.equals("/user/blockees")) {
            return GameServerStandIn.ok("blockees", page(server, me, players(server, mBlocks.get(me.id)), p));
        }
        // The rest are about the user named by "user", by default the session's own.
        String user = p.get("user");
        GameServerStandIn.Player target = user == null || user.isEmpty() ? me : server.findPlayer(user);
        if (target == null) {
            return GameServerStandIn.error("not_found", "user_notfound", "Unknown user: " + user);
        }
        Map<Integer, Set<Integer>> following = server.getTwitter().following();
        switch (path) {
        case "/user/followees":
            return GameServerStandIn.ok("followees", page(server, me, players(server, following.get(target.id)), p));
        case "/user/followers":
            List<GameServerStandIn.Player> followers = new ArrayList<GameServerStandIn.Player>();
            for (GameServerStandIn.Player player : server.mPlayers.values()) {
                Set<Integer> followed = following.get(player.id);
                if (followed != null && followed.contains(target.id)) {
                    followers.add(player);
                }
            }
            return GameServerStandIn.ok("followers", page(server, me, followers, p));
        case "/user/unfollow":
            if (following.containsKey(me.id)) {
                following.get(me.id).remove(target.id);
            }
            return GameServerStandIn.ok();
        case "/user/block":
            if (!mBlocks.containsKey(me.id)) {
                mBlocks.put(me.id, new LinkedHashSet<Integer>());
            }
            mBlocks.get(me.id).add(target.id);
            return GameServerStandIn.ok();
        default: // "/user/unblock"
            if (mBlocks.containsKey(me.id)) {
                mBlocks.get(me.id).remove(target.id);
            }
            return GameServerStandIn.ok();
        }
    }

    private static List<GameServerStandIn.Player> players(GameServerStandIn server, Set<Integer> ids) {
        List<GameServerStandIn.Player> players = new ArrayList<GameServerStandIn.Player>();
        if (ids != null) {
            for (Integer id : ids) {
                players.add(server.mPlayers.get(id));
            }
        }
        return players;
    }

    /** The users from "offset" (default 0), at most "limit" of them (default all), as seen by me. */
    private JSONArray page(GameServerStandIn server, GameServerStandIn.Player me, List<GameServerStandIn.Player> players,
            Map<String, String> p) throws JSONException {
        int offset = Math.max(0, number(p.get("offset"), 0));
        int limit = number(p.get("limit"), -1);
        Set<Integer> followed = server.getTwitter().following().get(me.id);
        Set<Integer> blocked = mBlocks.get(me.id);
        JSONArray users = new JSONArray();
        for (int i = offset; i < players.size() && (limit <= 0 || i < offset + limit); i++) {
            GameServerStandIn.Player player = players.get(i);
            Set<Integer> theirs = server.getTwitter().following().get(player.id);
            users.put(server.userJson(player)
                    .put("is_following", followed != null && followed.contains(player.id))
                    .put("is_followed", theirs != null && theirs.contains(me.id))
                    .put("is_blocking", blocked != null && blocked.contains(player.id)));
        }
        return users;
    }

    private static int number(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
