package com.garbevan.api.networklmpl.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Garbevan;
import com.garbevan.NearbyMatchExampleActivity;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Session;
import com.garbevan.User;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.NativeRequest;
import com.garbevan.ui.NativeRequestController;
import com.garbevan.ui.parts.DashboardView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * One player of a local match: the GarbevanActivity example started on a phone with the given
 * Bluetooth address and a cached user, the dashboard page it shows, and the game's session
 * listener. Records what the page is told and what the game hears.
 */
public class LocalMatchPlayer {

    /** Scripts the SDK ran in the page. */
    public final List<String> page = new CopyOnWriteArrayList<String>();
    /** What the game's GameSessionListener heard. */
    public final List<String> game = new CopyOnWriteArrayList<String>();
    public final NearbyMatchExampleActivity activity;
    public final DashboardView dashboard;

    /**
     * Sets the process-wide default adapter and preferences, so only one player fits in a process.
     * The two-player match runs bob in a process of his own.
     */
    public LocalMatchPlayer(String btAddress, String username, String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress(btAddress);
        shadowOf(adapter).setEnabled(true);
        // Already discoverable, so hosting asks nothing more of the player than the pairing hint.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // The phone's Android ID, which the SDK's login at start reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // A user cached by an earlier login on this phone.
        Preferences.saveCurrentUserData(app, new User(username, null, "JP", User.UserIconType.DEFAULT,
                null, null, username.hashCode() & 0xffff, false, 0, 0, 0, false, null));

        // setup() drives the activity through create, start and resume. The SDK's start-up
        // therefore runs here, after the Android ID and the user are in place.
        activity = Robolectric.buildActivity(NearbyMatchExampleActivity.class).setup().get();
        dashboard = new DashboardView(activity) {
            @Override
            public void loadUrl(String url) {
                // Records every URL, including the javascript: calls the SDK makes into the page.
                page.add(url);
                super.loadUrl(url);
            }
        };
        dashboard.setNativeRequestController(new NativeRequestController() {
            @Override
            public void startActivityForResult(Intent intent, NativeRequest callbackRequest) {
                // callbackRequest goes unused. A test that needs the result delivers it to the
                // activity itself, as with request code 300.
                activity.startActivity(intent);
            }

            @Override
            public void dismissDashboard() {
                // Hiding stands in for dismissal. Tests make the dashboard visible again to return
                // to the room page.
                dashboard.setVisibility(View.GONE);
            }
        });
        // -1 is MATCH_PARENT in both directions.
        activity.addContentView(dashboard, new ViewGroup.LayoutParams(-1, -1));
        Garbevan.setGameSessionListener(new GameSessionListener() {
            public void onMatchFinished(GameSet set) { game.add("finished"); }
            public void onGameSessionClosed() { game.add("closed"); }
            public void onAvailable(Session session) { game.add("available"); }
            public void onStart(Session session) { game.add("start"); }
            public void onReceive(Session session, byte[] data, Peer from) {
                // Produces strings such as "receive hi alice from carol", which waitForGame
                // matches whole.
                game.add("receive " + new String(data) + " from " + from.getUser().getUsername());
            }
            public void onDisconnect(Session session, Peer peer) {
                game.add("disconnect " + peer.getUser().getUsername());
            }
            public void onFailure(Session session, Peer peer, String reason) { game.add("failure " + reason); }
            public void onRestart(Session session) { game.add("restart"); }
        });
        // Runs what the activity posted during setup before the first request.
        idle();
    }

    /** The page asks the SDK for "controller/selector?params" by navigating to it, as its script does. */
    public void request(String path) {
        WebView webView = (WebView) dashboard.findViewById(R.id.WebView01);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "garbevan:///" + path);
        idle();
    }

    /** The player presses OK on the pairing hint the SDK shows. */
    public void confirmHint() throws Exception {
        waitFor("the pairing hint", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the latest dialog counts, and only once it shows a positive button.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.PositiveButton) != null;
            }
        }, 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();
        idle();
    }

    /**
     * Substring match over every script received so far, including old ones.
     */
    public boolean pageGot(String part) {
        for (String script : page) {
            if (script.contains(part)) {
                return true;
            }
        }
        return false;
    }

    public void waitForPage(final String part, long millis) throws Exception {
        waitFor("the page to get " + part, new Callable<Boolean>() {
            public Boolean call() {
                return pageGot(part);
            }
        }, millis);
    }

    public void waitForGame(final String event, long millis) throws Exception {
        waitFor("the game to hear " + event, new Callable<Boolean>() {
            public Boolean call() {
                return game.contains(event);
            }
        }, millis);
    }

    /**
     * Runs the main looper with its clock kept in step with real time, since the SDK's delayed
     * steps run on it and on its own looper threads, until the condition holds.
     */
    public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before the deadline, so one that holds at the deadline still
        // passes.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            // Advances the paused looper's clock by the same 10 ms and runs tasks due by then.
            // Plain idle() would never reach delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets the given real time pass, the looper running in step. */
    public static void runFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        }, millis + 1000);
    }

    /** The socket this phone listens on for its room's service, once it listens. */
    public static BluetoothServerSocket listening() throws Exception {
        final Object[] acceptThread = new Object[1];
        waitFor("the room's service", new Callable<Boolean>() {
            public Boolean call() {
                // acceptThread stays null until the room's service starts listening.
                acceptThread[0] = ReflectionHelpers.getField(ConnectionTasks.getInstance(), "acceptThread");
                return acceptThread[0] != null;
            }
        }, 5000);
        return ReflectionHelpers.getField(acceptThread[0], "serverSocket");
    }

    public static void idle() {
        // Runs only tasks already due. Delayed ones need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
