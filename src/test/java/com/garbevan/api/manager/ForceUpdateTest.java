package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.api.util.Preferences;
import com.garbevan.stub.server.GameServerStandIn;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.co.quatenor.usacolle.MainActivity;

/**
 * The server lets no game older than its minimum version log in: with FORCE_UPDATE_TYPE 0 the
 * player is told to update, and closing the message opens the market page that the last session
 * gave (the server's game answer carries it).
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    /**
     * The market page expected from the game information saved by the first session.
     */
    private static final String MARKET = "market://search?q=pname:jp.co.quatenor.usacolle";

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void tooOldVersionIsRefusedAndTheUpdateRecommended() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A session saves the game's information, its market page with it.
        ActivityController<MainActivity> host = GarbevanServerRule.startGame(MainActivity.class);
        // The first login has to finish so that the game information is saved.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        // The server then lets no game older than 1.1 log in, and the next login is refused.
        server.server.getReports().setMinimumVersion("1.1");
        // Dropping the session forces a fresh login on resume, which the new minimum version
        // refuses.
        GameServerStandIn.dropSession(Garbevan.getSessionId());
        host.pause().stop();
        // Five seconds of looper time pass while the game is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.restart().resume();
        GarbevanServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GarbevanAlertDialog);
        GarbevanAlertDialog dialog = (GarbevanAlertDialog) ShadowDialog.getLatestDialog();
        // The refused login leaves the player logged out.
        assertFalse(Garbevan.isLoggedIn());

        dialog.getOkButton().performClick();
        // Lets the market activity be started on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
        // The update flag is kept in Preferences.
        assertTrue(Preferences.getUpdateStateFlag(app));
    }
}
