package com.garbevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.stub.server.StandInMatch;
import com.garbevan.ui.DashboardActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * One player of an internet match: the game (InternetMatchGameActivity) started under Robolectric
 * as the app starts, its dashboard, to which the test hands garbevan:// requests as a page
 * would, and what the game hears of its game session. InternetMatchOpponent runs one in a second
 * process.
 */
public class InternetMatchPlayer {

    /**
     * The dashboard answers a request by loading this script URL with the request's guid and its
     * JSON as a quoted string.
     */
    private static final String JS_ANSWER = "javascript:GarbevanConnect._postMessage(";

    /** Game session events: "start", "restart", "receive TEXT from USER", "disconnect USER", ... */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public InternetMatchGameActivity activity;
    public DashboardActivity dashboard;
    private WebView mWebView;
    /**
     * Numbers the requests so each answer is matched to its own request; it keeps growing across
     * openLobby calls.
     */
    private int mGuid;

    /** Points the SDK of this process at a server stand-in of another process, as GarbevanServerRule does. */
    public static void pointAt(String endpointBase, int backChannelPort, int udpPort) {
        // Same provider order as in the rule's process.
        GarbevanServerRule.putBouncyCastleFirst();
        InternalSettings.mEndpointBase = endpointBase;
        InternalSettings.mPrimaryHost = StandInMatch.HOST;
        InternalSettings.mBackChannelPort = backChannelPort;
        InternalSettings.mUdpPort = udpPort;
    }

    /** Starts the game and waits for its login, the master data and the NAT check. */
    public InternetMatchPlayer start() throws Exception {
        activity = GarbevanServerRule.startGame(InternetMatchGameActivity.class).get();
        Garbevan.setGameSessionListener(new NullGameSessionListener() {
            @Override
            public void onStart(Session session) {
                events.add("start");
            }

            @Override
            public void onRestart(Session session) {
                events.add("restart");
            }

            @Override
            public void onReceive(Session session, byte[] data, Peer from) {
                events.add("receive " + new String(data) + " from " + from.getUser().getUsername());
            }

            @Override
            public void onDisconnect(Session session, Peer peer) {
                events.add("disconnect " + peer.getUser().getUsername());
            }

            @Override
            public void onFailure(Session session, Peer peer, String reason) {
                events.add("failure " + reason);
            }

            @Override
            public void onMatchFinished(GameSet gameSet) {
                events.add("finished " + gameSet.getGradePoint());
            }
        });
        // The self peer comes from the NAT check; allows up to 30 s for it and a non-empty lobby
        // list.
        waitFor(() -> UDPController.getSelfPeer() != null && Garbevan.getLobbies() != null
                && !Garbevan.getLobbies().isEmpty(), 30000);
        return this;
    }

    public String username() {
        return GarbevanController.getInstance().getCurrentUser().getUsername();
    }

    /** Opens the dashboard at the lobby's page, as the game does, in internet match mode. */
    public void openLobby(int lobbyId) throws Exception {
        // Clears earlier starts, such as the user key search, so the next started activity is the
        // dashboard.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue("lobby " + lobbyId + " opens", Garbevan.launchDashboardWithLobbyOfMatchView(activity, lobbyId, Garbevan.MatchType.Network));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        mWebView = find(dashboard.getWindow().getDecorView(), WebView.class);
        // Every later request of this player is in internet match mode.
        request("garbevan:///match/set_match_type?match_type=internet");
    }

    /**
     * Hands the request to the dashboard as its page would and waits for the answer to its
     * callback.
     */
    public JSONObject request(String url) throws Exception {
        // For guid 3 the answer starts with
        // javascript:GarbevanConnect._postMessage(3,$.parseJSON(" and ends with ")).
        final String answer = JS_ANSWER + (++mGuid) + ",$.parseJSON(\"";
        // url must already carry a query, since the guid is appended with "&".
        shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url + "&guid=" + mGuid);
        final String[] found = new String[1];
        waitFor(() -> {
            for (String loaded : RecordingWebView.LOADED) {
                if (loaded.startsWith(answer)) {
                    // Takes what lies between the prefix and the closing ")) of three characters.
                    found[0] = loaded.substring(answer.length(), loaded.length() - "\"))".length());
                }
            }
            return found[0] != null;
        }, 30000);
        // Undoes the string quoting: \" becomes " and \\ becomes \.
        return new JSONObject(found[0].replace("\\\"", "\"").replace("\\\\", "\\"));
    }

    /**
     * Runs the main looper along with the clock until the condition holds; the SDK's network
     * work runs on other threads and its timers on the main looper.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The limit is on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
        }
    }

    public static void pumpFor(long millis) throws InterruptedException {
        // Runs for millis of wall clock; each pump also moves the looper's clock 20 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            pump();
        }
    }

    /** Lets 20 ms pass, on the clock of the main looper as well. */
    public static void pump() throws InterruptedException {
        // Moving the looper's clock fires the SDK's timers; the sleep gives the network threads
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    public void waitForEvent(String event, long timeoutMillis) throws Exception {
        try {
            waitFor(() -> events.contains(event), timeoutMillis);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + event + "\" in " + events);
        }
    }

    /**
     * Depth first; returns the first view of the type, or null if there is none.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
