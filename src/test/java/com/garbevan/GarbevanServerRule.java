package com.garbevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garbevan.api.util.UserKeyUtil;
import com.garbevan.stub.server.GameServerStandIn;
import com.garbevan.stub.server.StandInMatch;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.Security;
import java.util.concurrent.Callable;

/**
 * Starts the game server stand-in on the loopback and points the SDK at it (InternalSettings),
 * as the program's start does.
 */
public class GarbevanServerRule extends ExternalResource {

    public GameServerStandIn server;

    @Override
    protected void before() throws Throwable {
        ShadowLog.stream = System.out;
        // Must precede any crypto the SDK does in the test.
        putBouncyCastleFirst();
        server = new GameServerStandIn("YOUR_GAME_KEY", "YOUR_GAME_SECRET").start();
        InternalSettings.mEndpointBase = server.getBaseUrl();
        // The match side: back channel and UDP match server.
        InternalSettings.mPrimaryHost = StandInMatch.HOST;
        InternalSettings.mBackChannelPort = server.getMatch().getBackChannelPort();
        InternalSettings.mUdpPort = server.getMatch().getUdpPort();
    }

    /**
     * Aes256 reads a raw IV through AlgorithmParameters, as Android's Bouncy Castle does; under
     * Robolectric Conscrypt comes first and refuses it.
     */
    public static void putBouncyCastleFirst() {
        // Removing first is needed: insertProviderAt leaves an already installed provider of that
        // name where it is.
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Starts the game's activity (MainActivity, or a GarbevanActivity) as the host does, and the
     * user key search that it starts, as the system would.
     */
    public static <T extends Activity> ActivityController<T> startGame(Class<T> game) {
        ActivityController<T> host = Robolectric.buildActivity(game).setup();
        T activity = host.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Robolectric records started activities without starting them; only the user key search
        // is started here, and next is null when nothing was started.
        if (next != null && UserKeyUtil.FindUserKeyActivity.class.getName().equals(next.getComponent().getClassName())) {
            Robolectric.buildActivity(UserKeyUtil.FindUserKeyActivity.class, next).setup();
        }
        return host;
    }

    /**
     * Runs the main looper until value gives one (not null), and returns it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T waitForValue(Callable<T> value) throws Exception {
        Object[] got = new Object[1];
        // The array carries the value out of the lambda.
        waitFor(() -> (got[0] = value.call()) != null);
        return (T) got[0];
    }

    /**
     * Runs the main looper until the condition holds; the SDK's requests run on other threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s of wall clock; the sleep lets the request threads run between looper rounds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
