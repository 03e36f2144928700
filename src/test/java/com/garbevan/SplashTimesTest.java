package com.garbevan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevan.ui.parts.SplashDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.co.quatenor.usacolle.MainActivity;

/**
 * Splashes are shown only between their start and their end. The splash
 * window after the start runs on the looper's clock (GarbevanCore, SplashManager), so that a slow
 * login does not close it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.garbevan.GarbevanCore", "com.garbevan.api.manager.SplashManager" })
public class SplashTimesTest {

    private static final long HOUR = 60 * 60 * 1000;

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void expiredOrNotYetStartedSplashIsNotShown() throws Exception {
        long now = System.currentTimeMillis();
        // Ended an hour ago.
        server.server.getSplashes().add(server.server.getBaseUrl(), "Last week", now - 2 * HOUR, now - HOUR, 0, false, null);
        // Starts an hour from now.
        server.server.getSplashes().add(server.server.getBaseUrl(), "Tomorrow", now + HOUR, now + 2 * HOUR, 0, false, null);
        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        // A second of looper time lets any splash scheduled at start be shown before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog() instanceof SplashDialog);
        // No pings, since neither splash was displayed.
        assertTrue(server.server.getSplashes().pings().isEmpty());
    }
}
