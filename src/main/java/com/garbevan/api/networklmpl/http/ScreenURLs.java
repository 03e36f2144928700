/*
 * Derives the URLs of the web UI pages from the home-screen URL held by the controller's
 * WebUiResourceUpdateManager. Each page URL is the home URL with "index.html" replaced by that
 * page's file name. The privacy-policy and registration pages use a "_userkey" variant when IMEI
 * login is disabled in the config.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanController;

public class ScreenURLs {

    private final static String HOME_SCREEN_URL         = "index.html";
    private final static String PRIVACY_POLICY_SCREEN_URL   = "privacy_policy.html";
    private final static String PRIVACY_POLICY_SCREEN_WITH_USERKEY_URL = "privacy_policy_userkey.html";
    private final static String REGISTRATION_SCREEN_URL = "startup.html";
    private final static String REGISTRATION_SCREEN_WITH_USERKEY_URL = "startup_userkey.html";
    private final static String LEADERBOARDS_SCREEN_URL = "leaderboards.html";
    private final static String ACHIEVEMENTS_SCREEN_URL = "achievements.html";
    private final static String STORE_SCREEN_URL    = "store.html";
    private final static String MERCHANDISE_DETAIL_SCREEN_URL = "merchandisedetail.html";
    private final static String SETTINGS_SCREEN_URL = "settings.html";
    private final static String NETWORKMATCH_SCREEN_URL = "networkmatch.html";
    private final static String INLOBBY_SCREEN_URL = "inlobby.html";

    /**
     * Returns null when there is no controller instance; every other getter calls replace on this
     * result, so those getters need an instance and a non-null home URL.
     */
    public static String getHomeScreenURL(){
        return GarbevanController.getInstance() == null ? null : GarbevanController.getInstance().getWebUiResourceUpdateManager().getHomeScreenUrl();
    }

    public static String getPrivacyPolicyScreenURL() {
        // The IMEI-login setting picks privacy_policy_userkey.html over privacy_policy.html.
        return (GarbevanController.getInstance().getConfig().isIMEILoginDisabled())
        		? getHomeScreenURL().replace(HOME_SCREEN_URL, PRIVACY_POLICY_SCREEN_WITH_USERKEY_URL)
        		: getHomeScreenURL().replace(HOME_SCREEN_URL, PRIVACY_POLICY_SCREEN_URL);
    }

    public static String getRegistrationScreenURL(){
        return (GarbevanController.getInstance().getConfig().isIMEILoginDisabled())
        		? getHomeScreenURL().replace(HOME_SCREEN_URL, REGISTRATION_SCREEN_WITH_USERKEY_URL)
        		: getHomeScreenURL().replace(HOME_SCREEN_URL, REGISTRATION_SCREEN_URL);
    }

    public static String getLeaderboardsScreenURL(){
        // For example, ".../ui/index.html" becomes ".../ui/leaderboards.html"; String.replace
        // changes every occurrence of "index.html", not just the last one.
        return getHomeScreenURL().replace(HOME_SCREEN_URL, LEADERBOARDS_SCREEN_URL);
    }

    public static String getAchievementsScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, ACHIEVEMENTS_SCREEN_URL);
    }

    public static String getStoreScreenURL(){
        return getHomeScreenURL().replace(HOME_SCREEN_URL, STORE_SCREEN_URL);
    }

    public static String getMerchandiseDetailScreenURL() {
    	return getHomeScreenURL().replace(HOME_SCREEN_URL, MERCHANDISE_DETAIL_SCREEN_URL);
    }

    public static String getSettingsScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, SETTINGS_SCREEN_URL);
    }

    public static String getNetworkMatchScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, NETWORKMATCH_SCREEN_URL);
    }

    public static String getInLobbyScreenURL() {
        return getHomeScreenURL().replace(HOME_SCREEN_URL, INLOBBY_SCREEN_URL);
    }
}
