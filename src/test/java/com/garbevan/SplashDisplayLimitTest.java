package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import jp.co.quatenor.usacolle.MainActivity;

/**
 * A splash is shown at most display_limit times; the count is kept with the cached splash. The splash
 * window after the start runs on the looper's clock (GarbevanCore, SplashManager), so that a slow
 * login does not close it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.garbevan.GarbevanCore", "com.garbevan.api.manager.SplashManager" })
public class SplashDisplayLimitTest {

    private static final long HOUR = 60 * 60 * 1000;

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void splashIsShownUpToItsDisplayLimit() throws Exception {
        long now = System.currentTimeMillis();
        // Active an hour either side of now; the 2 is the display limit the counts below stop at.
        server.server.getSplashes().add(server.server.getBaseUrl(), "Twice", now - HOUR, now + HOUR, 2, false, null);
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        // The display at the game's start counts as 1.
        GarbevanServerRule.waitFor(() -> Preferences.getAllSplashes(activity).get(0).getDisplayCount() == 1);

        // Shown again as at the next start, then no more: the count is kept with the cached splash.
        SplashManager splashes = GarbevanController.getInstance().getSplashManager();
        // The looper is idled so the dialog is shown and counted before the count is read.
        splashes.showSplashAtRandom(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Shown again, it counts 2.
        assertEquals(2, Preferences.getAllSplashes(activity).get(0).getDisplayCount());
        // The limit is reached, so a further show leaves the count at 2.
        splashes.showSplashAtRandom(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Preferences.getAllSplashes(activity).get(0).getDisplayCount());
        // One ping per display, so two.
        GarbevanServerRule.waitFor(() -> server.server.getSplashes().pings().size() == 2);
        // Another second of looper time, so a late third ping would have arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, server.server.getSplashes().pings().size());
    }
}
