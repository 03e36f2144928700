package com.garbevan.ui;

import static com.garbevan.ui.DashboardDriver.ask;
import static com.garbevan.ui.DashboardDriver.open;
import static com.garbevan.ui.DashboardDriver.send;
import static com.garbevan.ui.DashboardDriver.startMainActivity;
import static com.garbevan.ui.DashboardDriver.startedDashboard;
import static com.garbevan.ui.DashboardDriver.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.Global;
import com.garbevan.InternalSettings;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.controller.MatchController;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The page's garbevan:// requests reach the controller their path names, and the answer comes back
 * to the page's callback; requests to no controller get no answer.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRequestTest {

    /**
     * A fresh main activity for each test.
     */
    private MainActivity mMain;
    /**
     * Kept so that tests can finish or destroy the dashboard.
     */
    private ActivityController<DashboardActivity> mDashboard;
    /**
     * The dashboard's WebView, where requests go in and answers are loaded.
     */
    private WebView mWebView;
    private String mHome;

    @Before
    public void openHome() {
        mMain = startMainActivity();
        // Logging in starts the home dashboard, which the next line opens.
        mMain.GarbevanLogin();
        mDashboard = open(startedDashboard(mMain));
        mWebView = webViewOf(mDashboard.get());
        mHome = GarbevanController.getInstance().getWebUiResourceUpdateManager().getHomeScreenUrl();
    }

    @Test
    public void applicationRequestsAnswerAboutTheGameAndThePage() throws Exception {
        // The handshake settings apply to the current page, the home URL, which is what Global
        // reports on just below.
        JSONObject handshake = ask(mWebView, "garbevan:///application/handshake?guid=1&offline_readable=true&disabled_header_buttons=close", 1);
        assertEquals("ok", handshake.getString("status"));
        assertEquals(GarbevanController.getInstance().getCurrentUser().getUsername(),
                handshake.getJSONObject("current_user").getString("username"));
        assertTrue(Global.canOfflineReadable(mHome));
        assertFalse(Global.checkCanUseButtons(Global.Buttons.CLOSE, mHome));

        // The plist reflects the SDK configuration: leaderboards on, store off.
        JSONObject plist = ask(mWebView, "garbevan:///application/garbevan_plist?guid=2", 2).getJSONObject("plist");
        assertTrue(plist.getBoolean("LeaderboardsEnabled"));
        assertFalse(plist.getBoolean("StoreEnabled"));

        // Settings values come back as strings, so the bool is "true", not true.
        assertEquals("true", ask(mWebView, "garbevan:///application/garbevan_settings?guid=3&type=bool&key=GameKey", 3).getString("value"));
    }

    @Test
    public void dashboardRequestsAlertGoHomeAndClose() throws Exception {
        // Loads the settings page before the dashboard requests.
        mWebView.loadUrl(mHome.replace("index.html", "settings.html"));
        assertEquals("ok", ask(mWebView, "garbevan:///dashboard/set_caption?guid=1", 1).getString("status"));

        // the page encodes each value, so an encoded "&" stays inside the title
        assertTrue(send(mWebView, "garbevan:///dashboard/alert?guid=2&title=Tom%20%26%20Jerry&message=Really&buttons=Yes,No"));
        // The alert shows as a GarbevanAlertDialog whose cancel button is the last of "Yes,No".
        GarbevanAlertDialog alert = (GarbevanAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Tom & Jerry", shadowOf(alert).getTitle().toString());
        assertEquals("No", alert.getCancelButton().getText().toString());
        alert.getCancelButton().performClick();
        // Tapping cancel answers guid 2 with an error rather than a status; answer reads it
        // without sending anything.
        assertEquals("tap cancel button.", DashboardDriver.answer(mWebView, 2).getString("error"));

        // show_home loads the home URL, and close finishes the dashboard.
        send(mWebView, "garbevan:///dashboard/show_home?");
        assertEquals(mHome, shadowOf(mWebView).getLastLoadedUrl());
        send(mWebView, "garbevan:///dashboard/close?");
        assertTrue(mDashboard.get().isFinishing());
    }

    @Test
    public void gameAndPurchaseRequestsAnswerTheMasterData() throws Exception {
        Context context = GarbevanController.getInstance().getAppContext();
        // Master data saved for the current language is what the game and purchase requests answer
        // with.
        Preferences.saveJsonForCurrentLanguage(context, "leaderboards",
                "{\"leaderboards\":[{\"id\":1,\"name\":\"High score\",\"sort_by\":\"max\"}]}");
        Preferences.saveJsonForCurrentLanguage(context, "merchandises",
                "{\"merchandises\":[{\"id\":\"carrots\",\"name\":\"Carrot pack\",\"item_id\":\"1\"}]}");
        Preferences.saveJsonForCurrentLanguage(context, "lobbies", "{\"lobbies\":[{\"id\":3,\"name\":\"Arena\"}]}");

        assertEquals("High score", ask(mWebView, "garbevan:///game/leaderboards?guid=1", 1)
                .getJSONArray("leaderboards").getJSONObject(0).getString("name"));
        assertEquals("Carrot pack", ask(mWebView, "garbevan:///game/merchandises?guid=2", 2)
                .getJSONArray("merchandises").getJSONObject(0).getString("name"));
        // The purchase controller answers the same merchandise list as the game controller.
        assertEquals("carrots", ask(mWebView, "garbevan:///purchase/merchandises?guid=3", 3)
                .getJSONArray("merchandises").getJSONObject(0).getString("id"));
        // not in an internet match, the lobbies come from the master data
        assertEquals(3, ask(mWebView, "garbevan:///game/lobbies?guid=4", 4)
                .getJSONArray("lobbies").getJSONObject(0).getInt("id"));
    }

    @Test
    public void matchAndRoomRequestsSetTheMatchTypeAndTellTheRoomLimits() throws Exception {
        // An internet match type switches MatchController to its Internet state.
        assertEquals("ok", ask(mWebView, "garbevan:///match/set_match_type?guid=1&match_type=internet", 1).getString("status"));
        assertEquals(MatchController.MatchState.Internet, MatchController.getState());

        JSONObject limits = ask(mWebView, "garbevan:///room/room_member_limit?guid=2", 2);
        // The room limits are the config's minimum and maximum match sizes.
        assertEquals(GarbevanController.getInstance().getConfig().mMinNumberOfMatch, limits.getInt("lower_limit"));
        assertEquals(GarbevanController.getInstance().getConfig().mMaxNumberOfMatch, limits.getInt("upper_limit"));

        // an unknown type is refused with a bare "ng", which the page is not called with
        String before = shadowOf(mWebView).getLastLoadedUrl();
        send(mWebView, "garbevan:///match/set_match_type?guid=3&match_type=chess");
        // After the refused type the state reads None, not the Internet set above.
        assertEquals(MatchController.MatchState.None, MatchController.getState());
        // No new load in the WebView means the page's callback was never called.
        assertEquals(before, shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void playerRequestsAnswerFromTheDevice() throws Exception {
        Context context = GarbevanController.getInstance().getAppContext();
        // Two achievements in the master data, of which only id 2 gets unlocked, so the unlocks
        // answer holds just that one.
        Preferences.saveJsonForCurrentLanguage(context, "achievements",
                "{\"achievements\":[{\"id\":1,\"name\":\"First hop\",\"value\":10},{\"id\":2,\"name\":\"Collector\",\"value\":20}]}");
        Garbevan.unlockAchievement(2);

        JSONArray unlocks = ask(mWebView, "garbevan:///achievement/unlocks?guid=1", 1).getJSONArray("unlocks");
        assertEquals(1, unlocks.length());
        assertEquals(2, unlocks.getJSONObject(0).getInt("id"));

        // Item ownerships answer with status ok.
        assertEquals("ok", ask(mWebView, "garbevan:///item/ownerships?guid=2", 2).getString("status"));
        assertEquals("false", ask(mWebView, "garbevan:///social/has_access_token?guid=3&service=twitter", 3).getString("has_access_token"));
        // Once Facebook keys are stored, the facebook service reports an access token; twitter,
        // without keys, answers "false".
        GarbevanController.getInstance().getInternalSettings().setFacebookKeys("app", "token", "0");
        assertEquals("true", ask(mWebView, "garbevan:///social/has_access_token?guid=4&service=facebook", 4).getString("has_access_token"));
    }

    @Test
    public void aRequestToNoControllerGetsNoAnswer() {
        // The last load before the request, to show that nothing is loaded after it.
        String before = shadowOf(mWebView).getLastLoadedUrl();
        // the WebView does not load it either
        assertTrue(send(mWebView, "garbevan:///nothing/here?guid=1"));
        // Runs any work posted to the main thread before checking.
        ShadowLooper.idleMainLooper();
        assertEquals(before, shadowOf(mWebView).getLastLoadedUrl());
        // An unknown controller keeps no pending request either.
        assertTrue(NativeConnection.pendingRequests.isEmpty());
    }

    @Test
    public void aPendingRequestIsCancelledWhenTheDashboardCloses() throws Exception {
        // a server that takes the request and does not answer yet
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The endpoint base is static, so the finally block puts it back for later tests.
        String endpoint = InternalSettings.mEndpointBase;
        InternalSettings.mEndpointBase = "http://127.0.0.1:" + server.getLocalPort() + "/api";
        try {
            // The ranks request goes over HTTP and stays pending while the server holds the
            // connection.
            send(mWebView, "garbevan:///leaderboard/ranks?guid=1&leaderboards=1");
            assertEquals(1, NativeConnection.pendingRequests.size());
            // The task is kept so that it can be checked once the pending list is cleared.
            AsyncTask<?, ?, ?> task = NativeConnection.pendingRequests.get(0).pendingTask;
            // Blocks until the request has connected, so the request is in flight before the
            // dashboard closes.
            Socket connection = server.accept();
            String before = shadowOf(mWebView).getLastLoadedUrl();

            send(mWebView, "garbevan:///dashboard/close?");
            // The close request finishes the dashboard; running its lifecycle to destroy is what
            // empties the pending list and cancels the task.
            mDashboard.pause().stop().destroy();
            assertTrue(NativeConnection.pendingRequests.isEmpty());
            assertTrue(task.isCancelled());

            // the server's late answer reaches no page
            connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 15\r\n\r\n{\"status\":\"ok\"}".getBytes("UTF-8"));
            connection.close();
            // Gives the background task time to read the reply, then runs any work it posted to
            // the main thread.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            // The WebView loaded nothing after the close, so the answer reached no page.
            assertEquals(before, shadowOf(mWebView).getLastLoadedUrl());
        } finally {
            // Restores the endpoint and frees the port even when an assertion fails.
            InternalSettings.mEndpointBase = endpoint;
            server.close();
        }
    }
}
