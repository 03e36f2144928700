/* Stand-in for the old Facebook Android SDK client (com.facebook.android.Facebook): signs in
 * locally without a dialog or network, and answers Graph requests from what it keeps in memory.
 * It also keeps Facebook's friend lists, as a caller adds friends (addFriend). */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

    /** Outcomes a test can force on the next authorize call (setNextAuthorizeOutcome). */
    public static final int AUTHORIZE_CANCEL = 1;
    public static final int AUTHORIZE_FACEBOOK_ERROR = 2;
    public static final int AUTHORIZE_DIALOG_ERROR = 3;

    private static final String TAG = "Facebook";
    /** Lifetime of a token handed out by authorize, in seconds. */
    private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;

    private static int mNextAuthorizeOutcome = 0;
    /** Facebook's own record of the tokens it handed out and not yet revoked: token to { user id, expiry }. */
    private static final Map<String, String[]> sTokens = new HashMap<String, String[]>();
    /** Facebook's friend lists: user id to the ids of the user's friends. */
    private static final Map<String, Set<String>> sFriends = new HashMap<String, Set<String>>();

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;
    private String mUserId;
    private int mPostCount;
    /** Posts by graph path, oldest first. */
    private final Map<String, JSONArray> mPosts = new HashMap<String, JSONArray>();

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    /** Test hook: the next authorize call ends with the given AUTHORIZE_* outcome instead of signing in. */
    public static synchronized void setNextAuthorizeOutcome(int outcome) {
        mNextAuthorizeOutcome = outcome;
    }

    private static synchronized int takeNextAuthorizeOutcome() {
        int outcome = mNextAuthorizeOutcome;
        mNextAuthorizeOutcome = 0;
        return outcome;
    }

    /** Signs in at once and answers the listener with "access_token" and "expires_in" (seconds). */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // The listener runs before authorize returns, on the caller's thread. The SDK answers only
        // after the user acts in its dialog or the Facebook app.
        switch (takeNextAuthorizeOutcome()) {
        case AUTHORIZE_CANCEL:
            listener.onCancel();
            return;
        case AUTHORIZE_FACEBOOK_ERROR:
            listener.onFacebookError(new FacebookError("sign-in refused"));
            return;
        case AUTHORIZE_DIALOG_ERROR:
            listener.onError(new DialogError("sign-in dialog failed"));
            return;
        }
        Bundle values = new Bundle();
        synchronized (this) {
            mAccessToken = mAppId + "|" + UUID.randomUUID().toString();
            mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
            values.putString("access_token", mAccessToken);
            synchronized (Facebook.class) {
                sTokens.put(mAccessToken, new String[] { getUserId(), String.valueOf(mAccessExpires) });
            }
        }
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        Log.i(TAG, "signed in for app " + mAppId);
        listener.onComplete(values);
    }

    /**
     * The user a token signs in, as Facebook tells a server that checks it (the game server stand-in);
     * null for a token it never handed out, one revoked by logout, or one past its expiry.
     */
    public static synchronized String getUserIdForToken(String token) {
        String[] user = token != null ? sTokens.get(token) : null;
        return user != null && System.currentTimeMillis() < Long.parseLong(user[1]) ? user[0] : null;
    }

    /** Makes two users friends, as if they had done so on Facebook (a friendship goes both ways). */
    public static synchronized void addFriend(String userId, String friendId) {
        sFriends.computeIfAbsent(userId, id -> new HashSet<String>()).add(friendId);
        sFriends.computeIfAbsent(friendId, id -> new HashSet<String>()).add(userId);
    }

    /** The ids of the user's friends, as Facebook tells a server that asks (the game server stand-in). */
    public static synchronized Set<String> getFriends(String userId) {
        return new HashSet<String>(sFriends.getOrDefault(userId, Collections.<String>emptySet()));
    }

    /** authorize answers at once, so no sign-in is ever waiting for an activity result. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback(" + requestCode + ", " + resultCode + "): no sign-in pending");
    }

    /**
     * No network call here. The SDK asks the service to expire the session and returns that
     * answer.
     */
    public synchronized String logout(Context context) throws MalformedURLException, IOException {
        synchronized (Facebook.class) {
            sTokens.remove(mAccessToken);
        }
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public synchronized void setAccessToken(String token) {
        mAccessToken = token;
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    public synchronized long getAccessExpires() {
        return mAccessExpires;
    }

    public synchronized void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /** A token is valid until its expiry time; 0 means it never expires. */
    public synchronized boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /**
     * GET "me" gives the signed-in user; GET of any other path gives {"data": [the posts kept there]};
     * POST keeps the parameters as a new post at that path and gives its id. Without a valid session
     * the answer is a Graph error object.
     */
    public synchronized String request(String graphPath, Bundle params, String httpMethod) throws JSONException {
        if (!isSessionValid()) {
            return error("An active access token must be used to query information about the current user.");
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        if ("POST".equalsIgnoreCase(httpMethod)) {
            return new JSONObject().put("id", keepPost(path, params).getString("id")).toString();
        }
        // Here DELETE and other methods get an error object. The SDK sends them on to the Graph
        // service.
        if (httpMethod != null && !"GET".equalsIgnoreCase(httpMethod)) {
            return error("Unsupported method " + httpMethod);
        }
        if (path.equals("me")) {
            return new JSONObject().put("id", getUserId()).toString();
        }
        JSONArray posts = mPosts.get(path);
        return new JSONObject().put("data", posts != null ? posts : new JSONArray()).toString();
    }

    /** Keeps the parameters as a post at "me/" + action and answers onComplete with them and its "post_id". */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("not signed in"));
            return;
        }
        // No dialog is shown here and the post is kept at once. The SDK reports only after the
        // user acts in a web dialog.
        Bundle values = new Bundle(params);
        try {
            synchronized (this) {
                values.putString("post_id", keepPost("me/" + action, params).getString("id"));
            }
        } catch (JSONException e) {
            listener.onFacebookError(new FacebookError(e.getMessage()));
            return;
        }
        listener.onComplete(values);
    }

    /** Stores the parameters as a post: Strings as they are, byte arrays (an uploaded picture) in Base64. */
    private JSONObject keepPost(String path, Bundle params) throws JSONException {
        JSONObject post = new JSONObject();
        post.put("id", getUserId() + "_" + (++mPostCount));
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                post.put(key, value);
            } else if (value instanceof byte[]) {
                post.put(key, Base64.getEncoder().encodeToString((byte[]) value));
            }
        }
        JSONArray posts = mPosts.get(path);
        if (posts == null) {
            posts = new JSONArray();
            mPosts.put(path, posts);
        }
        posts.put(post);
        return post;
    }

    /** The signed-in user's numeric id, drawn once per client. */
    private String getUserId() {
        if (mUserId == null) {
            mUserId = String.valueOf(100000000L + new Random().nextInt(900000000));
        }
        return mUserId;
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error",
                new JSONObject().put("type", "OAuthException").put("message", message)).toString();
    }
}
