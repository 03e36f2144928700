package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanServerRule;
import com.garbevan.InternalSettings;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.stub.server.GameServerStandIn;
import com.garbevan.ui.DashboardActivity;
import com.garbevan.ui.DashboardDriver;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user requests of the dashboard page (garbevan:///user/... to UserController) and
 * Garbevan.followUserByName, for the player logged in from MainActivity against the game server
 * stand-in, where bob, bonnie and carol have registered.
 */
@RunWith(RobolectricTestRunner.class)
public class UserControllerTest {

    /** One SDK session for the class: the SDK keeps it in singletons for the process. */
    private static GameServerStandIn sServer;

    /**
     * A fresh DashboardActivity's WebView for each test; request sends through it.
     */
    private WebView mDashboard;

    @Before
    public void setUp() throws Exception {
        GarbevanServerRule.putBouncyCastleFirst();
        if (sServer == null) {
            // Static, so the server, its users and the game's login are set up only on the first
            // setUp of the class.
            sServer = new GameServerStandIn("YOUR_GAME_KEY", "YOUR_GAME_SECRET").start();
            sServer.addUser("bob", "bob-pass");
            sServer.addUser("bonnie", "bonnie-pass");
            sServer.addUser("carol", "carol-pass");
            // Only the game endpoint is redirected; this class makes no Twitter calls.
            InternalSettings.mEndpointBase = sServer.getBaseUrl();
            GarbevanServerRule.startGame(MainActivity.class);
            GarbevanServerRule.waitForValue(() -> GarbevanController.getSessionID());
        }
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        mDashboard = DashboardDriver.webViewOf(dashboard);
    }

    @Test
    public void showsRenamesAndSecuresThePlayer() throws Exception {
        // The user parameter names another player; the server finds a player by username or by id.
        assertEquals("bob", request("user/show", "user=bob").getJSONObject("user").getString("username"));

        JSONObject updated = request("user/update", "username=hopper");
        // The page nests the update's answer under result.user, and the SDK's current user is
        // renamed as well.
        assertEquals("hopper", updated.getJSONObject("result").getJSONObject("user").getString("username"));
        assertEquals("hopper", GarbevanController.getInstance().getCurrentUser().getUsername());
        assertEquals("hopper", request("user/show", "").getJSONObject("user").getString("username"));
        // A name that the server refuses changes nothing.
        assertEquals("ng", request("user/update", "username=bob").getString("status"));
        assertEquals("hopper", GarbevanController.getInstance().getCurrentUser().getUsername());

        // Securing the account with an e-mail address and a password; the page then reloads the player.
        assertEquals("ok", request("user/secure", "username=hopper&email=hop@example.com&password=carrots").getString("status"));
        // Reloads the player from the server, which now has is_secured and the email that
        // secureUser stored.
        JSONObject current = request("user/update_current_user", "").getJSONObject("current_user");
        assertTrue(current.getBoolean("is_secured"));
        assertEquals("hop@example.com", current.getString("email"));
        assertTrue(GarbevanController.getInstance().getCurrentUser().isSecured());
    }

    @Test
    public void securingThroughTheSdkSendsTheFullName() throws Exception {
        boolean[] secured = new boolean[1];
        // Only the success callback is overridden; NullUserManagerListener supplies the others, so
        // a failure leaves secured[0] false and the wait never ends.
        GarbevanController.getInstance().getUserManager().secure("hopper", "hop@example.com", "carrots", "Grace Hopper",
                new NullUserManagerListener() {
                    @Override
                    public void onUserSecureSuccess() {
                        secured[0] = true;
                    }
                });
        GarbevanServerRule.waitFor(() -> secured[0]);

        // The fourth argument comes back from the server as the user's fullname.
        assertEquals("Grace Hopper", request("user/show", "").getJSONObject("user").getString("fullname"));
    }

    @Test
    public void followsByNameListsAndUnfollows() throws Exception {
        assertEquals("ok", followUserByName("bob"));
        assertEquals("bob", names(request("user/followees", "limit=10").getJSONArray("followees")));
        String me = GarbevanController.getInstance().getCurrentUser().getUsername();
        // The follower is named by reading the current username, which another test may already
        // have changed to hopper.
        assertEquals(me, names(request("user/followers", "user=bob&limit=10").getJSONArray("followers")));

        assertEquals("ok", request("user/unfollow", "user=bob").getString("status"));
        // names gives "" for an empty array, so an empty list is compared as an empty string.
        assertEquals("", names(request("user/followees", "limit=10").getJSONArray("followees")));
    }

    @Test
    public void followingAMissingUserFailsWithTheServersError() throws Exception {
        // code and subcode are the server's not_found and user_notfound, joined by
        // followUserByName below.
        assertEquals("not_found/user_notfound", followUserByName("nobody"));
        assertEquals("", names(request("user/followees", "limit=10").getJSONArray("followees")));
    }

    @Test
    public void searchesUsersByName() throws Exception {
        assertEquals("bob,bonnie", names(request("user/search", "query=bo").getJSONArray("users")));
        // offset=1 skips the first match, leaving only bonnie.
        assertEquals("bonnie", names(request("user/search", "query=bo&offset=1&limit=5").getJSONArray("users")));
    }

    @Test
    public void blocksAndUnblocks() throws Exception {
        assertEquals("ok", request("user/block", "user=carol").getString("status"));
        assertEquals("carol", names(request("user/blockees", "").getJSONArray("blockees")));
        assertEquals("ok", request("user/unblock", "user=carol").getString("status"));
        assertEquals("", names(request("user/blockees", "").getJSONArray("blockees")));
    }

    // -------------------------------------

    private static String names(JSONArray users) throws Exception {
        // Joins the usernames with commas, so a whole list is compared as one string.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            names.append(i > 0 ? "," : "").append(users.getJSONObject(i).getString("username"));
        }
        return names.toString();
    }

    /** Garbevan.followUserByName as the game calls it: "ok" or the error's code/subcode. */
    private static String followUserByName(String name) throws Exception {
        final String[] result = new String[1];
        Garbevan.followUserByName(name, new Garbevan.FollowUserListener() {
            public void onSuccess() {
                result[0] = "ok";
            }

            public void onFailure(GarbevanError error) {
                // The error's code and subcode joined with "/", for example
                // not_found/user_notfound.
                result[0] = error.code + "/" + error.subcode;
            }
        });
        return GarbevanServerRule.waitForValue(() -> result[0]);
    }

    /**
     * Sends a garbevan:// request as the dashboard page does and returns the response handed to
     * the page's callback.
     */
    private JSONObject request(String path, String query) {
        // An empty query sends the bare path, with no trailing "?".
        return DashboardDriver.request(mDashboard, query.isEmpty() ? path : path + "?" + query);
    }
}
