package com.garbevan.api.db;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanServerRule;
import com.garbevan.PlayerSupport;
import com.garbevan.stub.server.GameServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * An achievement unlocked while the server has lost the session is kept on the device and sent by
 * the sync after the next login. The example GarbevanActivity game is used: MainActivity turns
 * achievements off, and the SDK syncs no unlocks for a game that does.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineUnlockTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void unlockMadeWithoutASessionIsSyncedAfterTheNextLogin() throws Exception {
        ActivityController<ExampleGameActivity> host = GarbevanServerRule.startGame(ExampleGameActivity.class);
        // Both achievements must be loaded before achievement 2 is unlocked.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getAchievements().size() == 2);
        PlayerSupport.register("bunny");
        // Kept so that the new session can be told apart from the dropped one.
        String lost = Garbevan.getSessionId();

        GameServerStandIn.dropSession(lost);
        // The unlock is made after the server has forgotten the session.
        Garbevan.unlockAchievement(2);
        // the unlock is refused for the lost session
        GarbevanServerRule.waitFor(() -> !GarbevanCore.getInstance().hasActiveSession());
        // The unlock holds on the device even though the server refused it.
        assertTrue(Garbevan.isAchievementUnlocked(2));

        host.pause().stop();
        // Five seconds of looper time pass while stopped. After the resume, the test waits for a
        // new session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.restart().resume();
        GarbevanServerRule.waitFor(() -> GarbevanCore.getInstance().hasActiveSession() && !lost.equals(Garbevan.getSessionId()));
        PlayerSupport.waitForServerUnlocks(2);
    }
}
