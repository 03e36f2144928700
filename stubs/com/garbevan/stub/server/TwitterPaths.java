/* Stand-in for the game's server (part of GameServerStandIn): the paths behind the SDK's Twitter
 * link. /social/link, /social/unlink and /social/tokens (network "twitter") keep each user's
 * Twitter account and tokens; the account's id is the access token's prefix ("<id>-...", as
 * Twitter issues them), which also picks the user that /session/create_by_social logs in
 * (GameServerStandIn). /user/find_by_social finds the users linked to Twitter ids,
 * /user/follow keeps who follows whom, and /twitter/say keeps what a linked user asks to tweet
 * (it is not passed on to Twitter). */
package com.garbevan.stub.server;

import static com.garbevan.stub.server.GameServerStandIn.ok;
import static com.garbevan.stub.server.GameServerStandIn.error;

import com.garbevan.api.util.Aes256;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TwitterPaths {

    static final Set<String> PATHS = new HashSet<String>(Arrays.asList(
            "/social/link", "/social/unlink", "/social/tokens", "/user/find_by_social", "/user/follow",
            "/twitter/say"));

    /** What the server knows of its users. */
    interface Users {
        JSONObject json(int userId) throws JSONException;

        /** The id of the user named by a username or an id, or null. */
        Integer find(String user);
    }

    private static class Link {
        long twitterId;
        String token;
        String secret;
    }

    private final Map<Integer, Link> mLinks = new HashMap<Integer, Link>();
    private final Map<Integer, Set<Integer>> mFollowing = new HashMap<Integer, Set<Integer>>();

    /** Tweets asked for through /twitter/say, oldest first, as { user id, text }. */
    public final List<String[]> says = Collections.synchronizedList(new ArrayList<String[]>());

    /** Who follows whom (user id to the ids followed), as kept for /user/follow; StandInUsers reads and changes it. */
    Map<Integer, Set<Integer>> following() {
        return mFollowing;
    }

    /** Whether one user follows another. */
    public synchronized boolean isFollowing(int userId, int otherId) {
        Set<Integer> following = mFollowing.get(userId);
        return following != null && following.contains(otherId);
    }

    /** Links a user to a Twitter account (token and secret may be null). */
    synchronized void link(int userId, long twitterId, String token, String secret) {
        Link link = new Link();
        link.twitterId = twitterId;
        link.token = token;
        link.secret = secret;
        mLinks.put(userId, link);
    }

    /** The user linked to the Twitter account of an access token ("<id>-..."), or null. */
    synchronized Integer linkedTo(String token) {
        for (Map.Entry<Integer, Link> entry : mLinks.entrySet()) {
            if (token != null && token.startsWith(entry.getValue().twitterId + "-")) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Adds the user's "twitter" object when the user is linked; returns userJson. */
    synchronized JSONObject describe(int userId, JSONObject userJson) throws JSONException {
        Link link = mLinks.get(userId);
        if (link != null) {
            userJson.put("twitter", new JSONObject().put("id", link.twitterId));
        }
        return userJson;
    }

    /**
     * The answer for the session's user, or null for a /social path of another network.
     * gameSecret encrypts the tokens that /social/tokens hands out.
     */
    synchronized String answer(String path, int userId, Map<String, String> p, Users users, String gameSecret)
            throws JSONException {
        boolean twitter = "twitter".equals(p.get("network"));
        switch (path) {
        case "/social/link":
            if (!twitter) {
                return null;
            }
            String token = p.get("token");
            int dash = token == null ? -1 : token.indexOf('-');
            long twitterId;
            try {
                twitterId = Long.parseLong(token.substring(0, dash));
            } catch (RuntimeException e) {
                return error("invalid_parameter", "token", "Not a Twitter access token");
            }
            link(userId, twitterId, token, p.get("secret"));
            return ok("user", users.json(userId));
        case "/social/unlink":
            if (!twitter) {
                return null;
            }
            mLinks.remove(userId);
            return ok("user", users.json(userId));
        case "/social/tokens":
            JSONArray tokens = new JSONArray();
            Link own = mLinks.get(userId);
            if (own != null && own.token != null) {
                tokens.put(new JSONObject().put("network", "twitter").put("id", String.valueOf(own.twitterId))
                        .put("token", Aes256.getString(gameSecret, own.token))
                        .put("secret", Aes256.getString(gameSecret, own.secret)));
            }
            return ok("tokens", tokens);
        case "/user/find_by_social":
            // One slot per id, in order: the user linked to it, or null
            JSONArray found = new JSONArray();
            String ids = p.get("ids");
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                JSONObject user = null;
                for (Map.Entry<Integer, Link> entry : mLinks.entrySet()) {
                    if (twitter && String.valueOf(entry.getValue().twitterId).equals(id.trim())) {
                        user = users.json(entry.getKey()).put("is_following", isFollowing(userId, entry.getKey()));
                    }
                }
                found.put(user == null ? JSONObject.NULL : user);
            }
            return ok("users", found);
        case "/user/follow":
            Integer other = users.find(p.get("user"));
            if (other == null) {
                return error("not_found", "user_notfound", "Unknown user: " + p.get("user"));
            }
            if (!mFollowing.containsKey(userId)) {
                mFollowing.put(userId, new HashSet<Integer>());
            }
            mFollowing.get(userId).add(other);
            return ok();
        default: // "/twitter/say"
            String status = p.get("status");
            if (!mLinks.containsKey(userId)) {
                return error("not_linked", "twitter", "Not linked with Twitter");
            }
            if (status == null || status.isEmpty()) {
                return error("missing_parameter", "status", "Missing parameter");
            }
            says.add(new String[] { String.valueOf(userId), status });
            return ok();
        }
    }
}
