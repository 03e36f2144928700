package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageButton;

import com.garbevan.api.util.Preferences;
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
 * A splash that the server lists with a new session is shown as the game starts, with its image
 * from the server; it is counted, pinged and acknowledged, and its button dismisses it. The splash
 * window after the start runs on the looper's clock (GarbevanCore, SplashManager), so that a slow
 * login does not close it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.garbevan.GarbevanCore", "com.garbevan.api.manager.SplashManager" })
public class SplashTest {

    private static final long HOUR = 60 * 60 * 1000;

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void activeSplashIsShownWithItsImageCountedAndDismissed() throws Exception {
        long now = System.currentTimeMillis();
        // Started an hour ago and ending in an hour, so it is active at the game's start.
        server.server.getSplashes().add(server.server.getBaseUrl(), "Spring event", now - HOUR, now + HOUR, 3, false, null);
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        // The dialog looks for its image every 200 ms of the looper's clock.
        GarbevanServerRule.waitFor(() -> {
            // Each poll advances the looper by one 200 ms image check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ShadowDialog.getLatestDialog() instanceof SplashDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageButton image = dialog.findViewById(R.id.splash_imageButton);
        // The bitmap is the image served by the test server, checked by its width.
        assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The ping is "<splash id>:displayed" for the first splash.
        GarbevanServerRule.waitFor(() -> server.server.getSplashes().pings().contains("1:displayed"));
        // The first display is counted at once in the cached splash.
        assertEquals(1, Preferences.getAllSplashes(activity).get(0).getDisplayCount());
        // The new splash's receipt was acknowledged.
        GarbevanServerRule.waitFor(() -> server.server.getSplashes().acks().contains(Garbevan.getCurrentUser().getUserId()));

        // The dismiss button closes the dialog without further looper time.
        dialog.findViewById(R.id.splash_dissmissButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
