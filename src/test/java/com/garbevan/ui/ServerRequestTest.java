package com.garbevan.ui;

import static com.garbevan.ui.DashboardDriver.ask;
import static com.garbevan.ui.DashboardDriver.open;
import static com.garbevan.ui.DashboardDriver.startedDashboard;
import static com.garbevan.ui.DashboardDriver.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.User;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's requests that the SDK answers from the game's server, for a logged-in player.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    @Rule
    public GarbevanServerRule mServer = new GarbevanServerRule();

    @Test
    public void serverRequestsAnswerFromTheGamesServer() throws Exception {
        // The rule's server answers the game's requests. The test waits until login against it
        // completes.
        MainActivity main = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        User player = GarbevanController.getInstance().getCurrentUser();
        // Drops the activities started during login, so that startedDashboard takes the one from
        // GarbevanLbShow.
        shadowOf(main).clearNextStartedActivities();
        main.GarbevanLbShow();
        WebView webView = webViewOf(open(startedDashboard(main)).get());

        // leaderboard: the server's scores, and its refusal of an unknown leaderboard
        assertEquals(0, ask(webView, "garbevan:///leaderboard/scores?guid=1&leaderboard=1&period=all&among=all&offset=0&limit=20", 1)
                .getJSONArray("scores").length());
        // The server's refusal of leaderboard 99 reaches the page as its error value.
        assertEquals("invalid_parameter", ask(webView, "garbevan:///leaderboard/scores?guid=2&leaderboard=99", 2).getString("error"));

        // user: a player's profile
        assertEquals(player.getUsername(), ask(webView, "garbevan:///user/show?guid=3&user=" + player.getUsername(), 3)
                .getJSONObject("user").getString("username"));

        // achievement: another player's unlocks are asked of the server
        assertEquals("not_found", ask(webView, "garbevan:///achievement/unlocks?guid=4&user=nobody", 4).getString("error"));

        // agreement: not agreed, then agreed on the server
        assertFalse(ask(webView, "garbevan:///agreement/show?guid=5", 5).getJSONObject("agreement").has("created_at"));
        // Before create, show has no created_at. After it, show returns the same created_at that
        // create gave.
        JSONObject created = ask(webView, "garbevan:///agreement/create?guid=6", 6).getJSONObject("agreement");
        assertEquals(created.getString("created_at"),
                ask(webView, "garbevan:///agreement/show?guid=7", 7).getJSONObject("agreement").getString("created_at"));

        // a selector that the controller does not have goes to the server as /game/nothing
        assertEquals("ng", ask(webView, "garbevan:///game/nothing?guid=8", 8).getString("status"));
    }
}
