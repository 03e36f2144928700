package com.garbevan;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevan.ui.DashboardActivity;

/**
 * SDK-wide settings. The static fields are read directly by the SDK and may be changed before
 * GarbevanController.start(), e.g. to point the SDK at another server. An instance keeps the
 * Facebook keys across runs.
 */
public class InternalSettings {

    /**
     * mEndpointBase is built from mPrimaryHost only once, when the class initializes. Changing
     * mPrimaryHost later leaves mEndpointBase unchanged, so both have to be set.
     */
    public static boolean IS_DEBUG_MODE = false;

    /**
     * Host of the API server; also the UDP match server (port mUdpPort) and the TCP back channel.
     */
    public static String mPrimaryHost = "localhost";

    /**
     * Prefix of every API URL; API paths start with "/" (e.g. "/session/create").
     */
    public static String mEndpointBase = "http://" + mPrimaryHost + "/api";

    /**
     * Port of the TCP back channel on mPrimaryHost.
     */
    public static int mBackChannelPort = 6603;

    /**
     * UDP port of the match server on mPrimaryHost (NAT check, pairing, heartbeat).
     */
    public static int mUdpPort = 6603;

    /**
     * Version of the privacy policy; the player's agreement is stored under it.
     */
    public static String mAgreementVersion = "1";

    public static Class<?> mDashboardActivity = DashboardActivity.class;

    public static String mFacebookAppID;

    public static boolean mIsJSDebug = false;

    public static String mUiResourceVersion = "7";

    public static String packageName;

    /**
     * Base of Twitter's API (OAuth and REST) that the SDK's Twitter tasks call.
     */
    public static String mTwitterApiBase = "https://api.twitter.com";

    /**
     * Base of Twitter's site, where the SDK looks up a Twitter user's icon (/users/show/).
     */
    public static String mTwitterBase = "http://twitter.com";

    /**
     * Base of Facebook's Graph API, ending in "/", where the SDK posts to a wall and reads the Graph.
     */
    public static String mFacebookGraphBase = "https://graph.facebook.com/";

    private static final String PREFERENCES_NAME = "garbevan.internal.settings";
    /**
     * The app ID and expiry are stored, but this class reads back only the access token.
     */
    private static final String KEY_FACEBOOK_APP_ID = "facebook_app_id";
    private static final String KEY_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    private static final String KEY_FACEBOOK_EXPIRES_IN = "facebook_expires_in";

    private final SharedPreferences mPreferences;

    public InternalSettings(Context context) {
        // MODE_PRIVATE limits the file to this app.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored Facebook access token, or null when none is stored
     */
    public String getFacebookKey() {
        return mPreferences.getString(KEY_FACEBOOK_ACCESS_TOKEN, null);
    }

    /**
     * Stores the keys of a Facebook login; all null clears them.
     */
    public void setFacebookKeys(String appId, String accessToken, String expiresIn) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Only all three null clears the keys, and clear() also drops every other key in this
        // file.
        if (appId == null && accessToken == null && expiresIn == null) {
            editor.clear();
        } else {
            // A single null value removes just that key, because putString with null acts as a
            // remove.
            editor.putString(KEY_FACEBOOK_APP_ID, appId);
            editor.putString(KEY_FACEBOOK_ACCESS_TOKEN, accessToken);
            editor.putString(KEY_FACEBOOK_EXPIRES_IN, expiresIn);
        }
        // commit writes synchronously on the calling thread; its boolean result is not used.
        editor.commit();
    }
}
