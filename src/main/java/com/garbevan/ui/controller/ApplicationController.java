/*
 * Answers application-level queries from the web dashboard: the game version, a handshake,
 * settings lookups, a feature flag set and the user's answer to the agreement. handshake records
 * page cache flags for the current URL, then builds a status object. When the current user has a
 * custom icon whose URL is not cached, it defers the reply until the user manager returns the
 * icon; otherwise it replies at once. Replies go either through the request's setAs helpers or by
 * writing request.response as a JSON string.
 */
package com.garbevan.ui.controller;

import com.garbevan.Config;
import com.garbevan.Global;
import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.User;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationController extends NativeController {

    /**
     * Falls back to "1.0.0" when no controller instance exists; otherwise reports the configured
     * game version.
     */
    public String getVersion() {
        return GarbevanController.getInstance() == null ? "1.0.0" : GarbevanController.getInstance().getConfig().mGameVersion;
    }

    public void handshake() {
        final GarbevanController controller = GarbevanController.getInstance();
        User current_user = controller == null ? null : controller.getCurrentUser();
        // If we have cache, use local resource
        // Else, fetch server

        String current_url               = request.dashboard.getUrl();
        Map<String, String> params       = request.getParams();
        boolean offline_readable         = false;
        String disabled_header_buttons   = null;
        // Boolean.valueOf yields true only for "true" in any letter case, so any other value
        // leaves the flag false.
        if (params.get("offline_readable") != null)        offline_readable = Boolean.valueOf(params.get("offline_readable"));
        if (params.get("disabled_header_buttons") != null) disabled_header_buttons = params.get("disabled_header_buttons");
        // Page cache flags are stored only when the dashboard has a URL, and a missing
        // header-button list is stored as "none".
        if (current_url != null) {
            if (disabled_header_buttons == null) disabled_header_buttons = "none";
            Global.setPageCache(current_url, offline_readable, disabled_header_buttons);
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("status", "ok");
            // session and is_logged_in are omitted when there is no controller. is_logged_in is
            // sent as the string "true" or "false", while is_debug is a JSON boolean.
            if (controller != null) json.put("session", GarbevanController.getSessionID());
            json.put("version", getVersion());
            json.put("is_debug", InternalSettings.mIsJSDebug);
            if (controller != null) json.put("is_logged_in", String.valueOf(GarbevanCore.getInstance().hasActiveSession()));
            json.put("language", Locale.getDefault().getLanguage());
            json.put("nat_type", NATChecker.natType);

            // Stays true when the reply can be built synchronously. It is set to false when the
            // icon lookup below must finish first, and in that case the listener writes the
            // response.
            boolean should_load_home = true;
            if (current_user != null) {
                // Only a non-default icon with a URL needs the cache check; a default icon goes
                // straight into the reply.
                if (current_user.getIconType() != User.UserIconType.DEFAULT && current_user.getIconUrl() != null) {
                    String cachedUrl = controller.getWebUiResourceUpdateManager().getCachedIconUrl(String.valueOf(current_user.getUserId()));
                    if (cachedUrl == null) {
                        should_load_home = false;
                        // Marks the request as waiting so the reply can come later from the
                        // listener, which sets request.response and calls performCallback itself.
                        request.waitForServerResponse();
                        if (controller != null) {
                            final User user = current_user;
                            controller.getUserManager().getImageURLForUser(
                                    current_user,
                                    new UserManager.getImageURLUserListener() {
                                        @Override
                                        public void onComplete(User user_with_image) {
                                            // A null result leaves the user's existing icon URL in
                                            // place, and the reply is still sent.
                                            if (user_with_image != null) {
                                                user.setIconUrl(user_with_image.getIconUrl());
                                                if (controller != null) {
                                                    // Saves the fetched URL keyed by user id, so a later
                                                    // handshake finds it in the cache and replies
                                                    // synchronously.
                                                    controller.saveUserIconUrl(
                                                            String.valueOf(user_with_image.getUserId()),
                                                            user_with_image.getIconUrl());
                                                }
                                            }
                                            try {
                                                json.put("current_user", user.toJSONObject());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            request.response = json.toString();
                                            request.performCallback();
                                        }
                                    }
                            );
                        }
                    } else {
                        // Cache hit: the cached URL replaces the user's icon URL and the reply is
                        // built synchronously.
                        current_user.setIconUrl(cachedUrl);
                    }
                }
                if (should_load_home) json.put("current_user", current_user.toJSONObject());
            }
            // When the icon lookup is pending this is skipped, leaving the response to the
            // listener.
            if (should_load_home) request.response = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void garbevan_settings() {
        GarbevanController controller = GarbevanController.getInstance();
        Map<String, String> get_map = request.getParams();
        String type = get_map.get("type");
        String ret = null;
        String key = get_map.get("key");
        // Type "string" maps known keys to fixed text; for example, key LevelFormat returns
        // "Level: __LEVEL__". An unknown key, or type "int", leaves ret null and ends in
        // setAsError. Any other type reports whether a game key is configured.
        if (type.equals("string")) {
            if (key.equals("ActionButtonName")) {
                ret = "Visit Restaurant";
            } else if (key.equals("LevelFormat")) {
                ret = "Level: __LEVEL__";
            }
        } else if (type.equals("int")) {
        } else {
            // GameKey
            if (controller.getConfig().getGameKey() != null) {
                ret = "true";
            } else {
                ret = "false";
            }
        }

        if (ret != null) {
            request.setAsOkWithObject(ret, "value");
        } else {
            request.setAsError();
        }
    }

    public void garbevan_plist() {
        final GarbevanController controller = GarbevanController.getInstance();
        Config config = controller.getConfig();

        // Builds {"plist":{...},"status":"ok"}. Autorotation, iPhone rotation and non-player
        // characters are fixed values, and the rest come from the config.
        JSONObject json = new JSONObject();
        JSONObject plist = new JSONObject();
        try {
            plist.put("AchievementsEnabled", config.isAchievementEnabled());
            plist.put("AutorotateEnabled", false);
            plist.put("DisableRotationInIPhone", false);
            plist.put("ItemsEnabled", config.isItemsEnabled());
            plist.put("LeaderboardsEnabled", config.isLeaderboardsEnabled());
            plist.put("LobbyEnabled", config.isLobbyEnabled());
            plist.put("NetworkMatchEnabled", config.isInternetMatchEnabled());
            plist.put("StoreEnabled", config.isStoreEnabled());
            plist.put("QuickMatchOnly", config.isQuickMatchOnly());
            plist.put("NonPlayerCharacters", 0);
            plist.put("RTTThreshold", config.getRTTThreshold());
            json.put("plist", plist);
            json.put("status", "ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.response = json.toString();
    }

    public void disable_header_buttons() {
        request.setAsOk();
    }

    public void respond_to_agreement() {
        PNLog.d(LogFilter.APPLICATION, "Start");
        String is_agreed_str = (String) request.getParams().get("is_agreed");
        GarbevanController pnController = GarbevanController.getInstance();
        // Only the exact string "true" counts as agreement. Both saves are keyed by the current
        // agreement version, and the push state is saved as true whatever the answer.
        Preferences.saveStateOfAgreement(pnController.getAppContext(), InternalSettings.mAgreementVersion, is_agreed_str.equals("true"));
        Preferences.savePushStateOfAgreement(pnController.getAppContext(), InternalSettings.mAgreementVersion, true);
        request.setAsOk();
        PNLog.d(LogFilter.APPLICATION, "End");
    }

}
