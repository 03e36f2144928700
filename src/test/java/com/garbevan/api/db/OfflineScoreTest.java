package com.garbevan.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanServerRule;
import com.garbevan.PlayerSupport;
import com.garbevan.stub.server.GameServerStandIn;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

/**
 * A score posted while the server has lost the session stays on the device, and the up-sync
 * queue sends it once the SDK has logged in again.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineScoreTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void scorePostedWithoutASessionIsSentAfterTheNextLogin() throws Exception {
        ActivityController<MainActivity> host = GarbevanServerRule.startGame(MainActivity.class);
        // Both leaderboards must be loaded before a score is posted to leaderboard 1.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getLeaderboards().size() == 2);
        // Registering makes the player a non-guest, which the last assertion relies on.
        PlayerSupport.register("bunny");
        // Kept so that a new session can be told apart from the dropped one.
        String lost = Garbevan.getSessionId();

        // The server forgets this session, so the next request made with it is refused.
        GameServerStandIn.dropSession(lost);
        // postScore returns the posted score right away, before the server answers.
        assertEquals(150, Garbevan.postScore(150, 1));
        // the post is refused for the lost session
        GarbevanServerRule.waitFor(() -> !GarbevanCore.getInstance().hasActiveSession());
        // The refused score is still the latest one on the device.
        assertEquals(150, Garbevan.latestScoreOnLeaderboard(1));

        // back from the background the SDK logs in again and syncs
        host.pause().stop();
        // Five seconds of looper time pass while the game is stopped. After the resume, the test
        // waits for a new session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.restart().resume();
        // An active session alone is not enough; it must also differ from the dropped one.
        GarbevanServerRule.waitFor(() -> GarbevanCore.getInstance().hasActiveSession() && !lost.equals(Garbevan.getSessionId()));
        PlayerSupport.waitForServerScores(Collections.singletonMap(1, 150L));
        assertFalse(Garbevan.getCurrentUser().isGuest());
    }

    /**
     * With no user on the device the score is stored under user id -1; the login that follows
     * hands it to the player and sends it. GarbevanCore's clock is the looper's, so that the
     * login's retry delay can pass.
     */
    @Test
    @Config(instrumentedPackages = "com.garbevan.GarbevanCore")
    public void scorePostedBeforeAnyUserIsSentOnceThePlayerLogsIn() throws Exception {
        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getLeaderboards().size() == 2);
        PlayerSupport.register("bunny");
        // After logout no user is left on the device.
        GarbevanController.getInstance().logout();

        // the game starts again while the server cannot be reached
        GameServerStandIn.refuseNextLogins(1);
        GarbevanServerRule.startGame(MainActivity.class);
        // Waits until the armed refusal has been used by the new game's login.
        GarbevanServerRule.waitFor(() -> GameServerStandIn.loginsToRefuse() == 0);
        // With no user, scores are kept under user id -1.
        assertEquals(-1, Garbevan.getCurrentUser().getUserId());
        assertEquals(150, Garbevan.postScore(150, 1));

        // Fifteen seconds of looper time let the login's retry delay pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        assertFalse(Garbevan.getCurrentUser().isGuest());
        PlayerSupport.waitForServerScores(Collections.singletonMap(1, 150L));
    }
}
