/* Stand-in for the game server's Facebook links (part of GameServerStandIn): the /social/link and
 * /social/unlink paths for the "facebook" network, /facebook/verify and /facebook/import_graph.
 * A link is made only with a token that Facebook (the SDK stand-in's record) says is live; it
 * keeps which Facebook user each game user is linked to, and a Facebook user is linked to one
 * game user at most. /facebook/import_graph follows the users linked to the user's Facebook
 * friends (as Facebook lists them). */
package com.garbevan.stub.server;

import static com.garbevan.stub.server.GameServerStandIn.error;
import static com.garbevan.stub.server.GameServerStandIn.ok;

import com.facebook.android.Facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SocialLinks {

    static final Set<String> PATHS = new HashSet<String>(Arrays.asList(
            "/social/link", "/social/unlink", "/facebook/verify", "/facebook/import_graph"));

    /** The user's answer as the server gives it, read after a change. */
    interface UserJson {
        JSONObject get() throws JSONException;
    }

    /** Game user id to the Facebook user id it is linked to. */
    private final Map<Integer, String> mFacebookIds = new HashMap<Integer, String>();

    /**
     * The answer for one of PATHS asked by the user of a known session, or null for a network
     * other than "facebook" (not served here). following is who follows whom (user id to the ids
     * followed), as kept for /user/follow.
     */
    String answer(String path, int userId, Map<String, String> p, UserJson user, Map<Integer, Set<Integer>> following)
            throws JSONException {
        if (path.startsWith("/social/") && !"facebook".equals(p.get("network"))) {
            return null;
        }
        if (path.equals("/social/link")) {
            String facebookId = Facebook.getUserIdForToken(p.get("token"));
            if (facebookId == null) {
                return error("invalid_parameter", "token", "Facebook does not accept this token");
            }
            for (Map.Entry<Integer, String> link : mFacebookIds.entrySet()) {
                if (link.getValue().equals(facebookId) && link.getKey() != userId) {
                    return error("already_exists", "facebook", "This Facebook account is linked to another user");
                }
            }
            mFacebookIds.put(userId, facebookId);
            return ok("user", user.get());
        }
        if (!mFacebookIds.containsKey(userId)) {
            return error("not_linked", "facebook", "Not linked with Facebook");
        }
        if (path.equals("/social/unlink")) {
            mFacebookIds.remove(userId);
        }
        if (path.equals("/facebook/import_graph")) {
            Set<String> friends = Facebook.getFriends(mFacebookIds.get(userId));
            for (Map.Entry<Integer, String> link : mFacebookIds.entrySet()) {
                if (friends.contains(link.getValue())) {
                    following.computeIfAbsent(userId, id -> new HashSet<Integer>()).add(link.getKey());
                }
            }
            return ok("user", null);
        }
        return ok("user", user.get());
    }

    /** Links a user to a Facebook account. */
    void link(int userId, String facebookId) {
        mFacebookIds.put(userId, facebookId);
    }

    /** The user's answer with its Facebook account, when linked. */
    JSONObject withLinks(int userId, JSONObject user) throws JSONException {
        String facebookId = mFacebookIds.get(userId);
        if (facebookId != null) {
            user.put("facebook", new JSONObject().put("id", facebookId));
        }
        return user;
    }
}
