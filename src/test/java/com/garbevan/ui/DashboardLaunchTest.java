/*
 * Robolectric tests that drive the game's MainActivity and the Garbevan launch calls, then check
 * which URL the started DashboardActivity receives and loads. startGame captures a fresh main
 * activity, the home screen URL and the current user before each test. restoreSdk puts back what
 * the tests change on the GarbevanController singleton, which carries over from test to test.
 * opens() ties each launch to its page: it checks the intent extra, the WebView's last load and
 * the page file on disk. Other tests send handshake requests through the WebView to set which
 * header buttons work and whether a page reads offline, then press header buttons or end the
 * session.
 */
package com.garbevan.ui;

import static com.garbevan.ui.DashboardDriver.answer;
import static com.garbevan.ui.DashboardDriver.ask;
import static com.garbevan.ui.DashboardDriver.open;
import static com.garbevan.ui.DashboardDriver.send;
import static com.garbevan.ui.DashboardDriver.startMainActivity;
import static com.garbevan.ui.DashboardDriver.startedDashboard;
import static com.garbevan.ui.DashboardDriver.waitFor;
import static com.garbevan.ui.DashboardDriver.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.util.Preferences;
import com.garbevan.stub.server.StandInGame;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

/**
 * The dashboard opens from the game's calls at the screen each call names, behind the registration
 * screen when it is due; its header buttons and a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardLaunchTest {

    /**
     * Started anew for each test by startGame.
     */
    private MainActivity mMain;
    /**
     * Home screen URL of the installed theme; page() derives every other page URL from it.
     */
    private String mHome;
    /**
     * The user current before the test, kept so that restoreSdk can put it back after a test
     * installs a guest.
     */
    private User mUser;

    @Before
    public void startGame() {
        // startMainActivity, startedDashboard, open and webViewOf come from DashboardDriver.
        mMain = startMainActivity();
        mHome = GarbevanController.getInstance().getWebUiResourceUpdateManager().getHomeScreenUrl();
        mUser = GarbevanController.getInstance().getCurrentUser();
    }

    /** The SDK outlives each test: what a test changed in it is set back. */
    @After
    public void restoreSdk() {
        GarbevanController controller = GarbevanController.getInstance();
        // The guest test replaces the current user, and the launch test turns internet matches on;
        // both would otherwise reach later tests.
        controller.setCurrentUser(mUser);
        controller.getConfig().setInternetMatchEnabled(false);
    }

    private String page(String name) {
        return mHome.replace("index.html", name);
    }

    /** Opens the dashboard that the activity started, checks its URL and that it shows it. */
    private ActivityController<DashboardActivity> opens(String url) {
        Intent intent = startedDashboard(mMain);
        assertEquals(url, intent.getStringExtra(DashboardActivity.INTENT_EXTRA_OPEN_URI));
        ActivityController<DashboardActivity> dashboard = open(intent);
        // The loaded URL must equal the extra exactly, query string included, so the dashboard
        // loads what the launch asked for unchanged.
        assertEquals(url, shadowOf(webViewOf(dashboard.get())).getLastLoadedUrl());
        String file = url.substring("file://".length()).split("\\?")[0];
        assertTrue(file + " is in the theme", new File(file).isFile());
        return dashboard;
    }

    @Test
    public void eachLaunchOpensItsScreen() throws Exception {
        // master data as the server gives it, for the merchandise and lobby launches
        Context context = GarbevanController.getInstance().getAppContext();
        // The merchandise detail launch looks the product up by id, and its name becomes the
        // nav_bar_title expected below.
        Preferences.saveJsonForCurrentLanguage(context, "merchandises",
                "{\"merchandises\":[{\"id\":\"carrots\",\"name\":\"Carrot pack\",\"item_id\":1}]}");
        // The lobby launch below expects lobby 1 from this list to be named Beginners.
        Preferences.saveJsonForCurrentLanguage(context, "lobbies", "{\"lobbies\":" + new StandInGame().get("lobbies") + "}");
        // The Network lobby launch needs internet matches on; restoreSdk turns them off again.
        GarbevanController.getInstance().getConfig().setInternetMatchEnabled(true);

        // The game's own calls: login opens the home page and the leaderboard call opens
        // leaderboards.
        mMain.GarbevanLogin();
        // Each dashboard is destroyed before the next launch, so only one is alive at a time.
        opens(page("index.html")).destroy();
        mMain.GarbevanLbShow();
        opens(page("leaderboards.html")).destroy();
        Garbevan.launchDashboard(mMain);
        opens(page("index.html")).destroy();
        Garbevan.launchDashboardWithLeaderboardsView(mMain);
        opens(page("leaderboards.html")).destroy();
        Garbevan.launchDashboardWithAchievementsView(mMain);
        opens(page("achievements.html")).destroy();
        Garbevan.launchDashboardWithStoreView(mMain);
        opens(page("store.html")).destroy();
        Garbevan.launchDashbaordWithMerchandiseDetailView(mMain, "carrots");
        // Query values are appended unencoded, so the space in "Carrot pack" stays as it is.
        opens(page("merchandisedetail.html") + "?nav_bar_title=Carrot pack&merchandise_id=carrots").destroy();
        Garbevan.launchDashboardWithSettingsView(mMain);
        opens(page("settings.html")).destroy();
        Garbevan.launchDashboardWithNetworkMatchView(mMain);
        opens(page("networkmatch.html")).destroy();
        // The lobby launch returns whether it started a dashboard; the Network type shows up as
        // type=internet.
        assertTrue(Garbevan.launchDashboardWithLobbyOfMatchView(mMain, 1, Garbevan.MatchType.Network));
        opens(page("inlobby.html") + "?nav_bar_title=Beginners&lobby_id=1&type=internet").destroy();

        // an unknown product or lobby, or a match type the game has off, opens nothing
        Garbevan.launchDashbaordWithMerchandiseDetailView(mMain, "unknown");
        // Lobby 4 is not in the saved lobby list.
        assertFalse(Garbevan.launchDashboardWithLobbyOfMatchView(mMain, 4, Garbevan.MatchType.Network));
        assertFalse(Garbevan.launchDashboardWithLobbyOfMatchView(mMain, 1, Garbevan.MatchType.Local));
        // Null means that none of the three calls above started an activity after the last
        // dashboard was taken.
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    @Test
    public void aGuestRegistersFirstAndThenSeesTheScreenAskedFor() throws Exception {
        // A guest with id 5 becomes the current user; restoreSdk puts the original user back.
        User guest = new User();
        guest.setmUserId(5);
        guest.setIsGuest(true);
        GarbevanController.getInstance().setCurrentUser(guest);

        Garbevan.launchDashboardWithAchievementsView(mMain);
        String achievements = page("achievements.html");
        // For a guest the launch opens the registration page instead, carrying the asked-for URL
        // URL-encoded as dashboard_pended_url.
        ActivityController<DashboardActivity> startup = opens(page("startup_userkey.html")
                + "?dashboard_pended_url=" + URLEncoder.encode(achievements, "UTF-8"));

        WebView webView = webViewOf(startup.get());
        // Once registration is done, the page sends this request and the dashboard loads the
        // pended URL, decoded.
        send(webView, "garbevan:///dashboard/go_to_pended_page?");
        assertEquals(achievements, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void homeGoesHomeUnlessThePageDisablesItAndCloseEndsTheDashboard() {
        Garbevan.launchDashboardWithLeaderboardsView(mMain);
        DashboardActivity dashboard = opens(page("leaderboards.html")).get();
        WebView webView = webViewOf(dashboard);

        // Pressing Home while the page allows it loads the home URL.
        dashboard.findViewById(R.id.HomeButton).performClick();
        assertEquals(mHome, shadowOf(webView).getLastLoadedUrl());

        // Gives the WebView a current URL other than the home page for the handshake below to
        // apply to.
        shadowOf(webView).pushEntryToHistory(page("startup.html"));
        // ask sends the request and returns the answer the page gets for guid 1.
        ask(webView, "garbevan:///application/handshake?guid=1&disabled_header_buttons=home", 1);
        dashboard.findViewById(R.id.HomeButton).performClick();
        // With home disabled, pressing Home loads a javascript: URL instead of the home page.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));

        // Dismiss finishes the dashboard.
        dashboard.findViewById(R.id.DismissButton).performClick();
        assertTrue(dashboard.isFinishing());
    }

    /** Records the dashboard events that MainActivity gets. */
    public static class ObservedMainActivity extends MainActivity {
        /**
         * Counts onDashboardAppeared calls.
         */
        int mAppeared;
        /**
         * Counts onDashboardDisappeared calls.
         */
        int mDisappeared;

        @Override
        protected void onDashboardAppeared() {
            mAppeared++;
        }

        @Override
        protected void onDashboardDisappeared() {
            mDisappeared++;
        }
    }

    @Test
    public void mainActivityHearsTheDashboardAppearAndDisappear() {
        // Built directly rather than through startMainActivity, so the counting subclass gets the
        // dashboard events.
        ObservedMainActivity main = Robolectric.buildActivity(ObservedMainActivity.class).setup().get();
        main.GarbevanLbShow();
        // The appear event is counted at launch, before the dashboard activity itself opens.
        assertEquals(1, main.mAppeared);
        Intent intent = startedDashboard(main);
        DashboardActivity dashboard = open(intent).get();
        assertEquals(0, main.mDisappeared);

        dashboard.findViewById(R.id.DismissButton).performClick();
        // Robolectric does not deliver activity results by itself; passing the dashboard's result
        // back to the main activity is what raises the disappear event.
        shadowOf(main).receiveResult(intent, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        assertEquals(1, main.mDisappeared);
    }

    @Test
    public void aLostConnectionShowsTheMessageAndGoesHomeFromAPageThatNeedsIt() {
        Garbevan.launchDashboardWithAchievementsView(mMain);
        DashboardActivity dashboard = opens(page("achievements.html")).get();
        WebView webView = webViewOf(dashboard);
        // Marks the achievements page, the current one, as readable offline.
        ask(webView, "garbevan:///application/handshake?guid=1&offline_readable=true", 1);
        // The session must be active for deactivateSession to report a lost connection.
        GarbevanCore.getInstance().setHasActiveSession(true);
        GarbevanCore.getInstance().deactivateSession();
        assertNull(ShadowToast.getLatestToast());
        // An offline-readable page shows no message and stays where it is.
        assertEquals(page("achievements.html"), webView.getUrl());

        // Moves the current URL to leaderboards, which the guid 2 handshake marks as not readable
        // offline.
        shadowOf(webView).pushEntryToHistory(page("leaderboards.html"));
        ask(webView, "garbevan:///application/handshake?guid=2&offline_readable=false", 2);
        GarbevanCore.getInstance().setHasActiveSession(true);
        GarbevanCore.getInstance().deactivateSession();
        assertEquals(mMain.getString(R.string.PN_UI_NETWORKERROR_disconnected_from_server), ShadowToast.getTextOfLatestToast());
        // A page that needs the connection shows the disconnected message and sends the WebView
        // home.
        assertEquals(mHome, shadowOf(webView).getLastLoadedUrl());
    }
}
