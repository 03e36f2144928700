/*
 * Logs in MainActivity's game and checks that Garbevan.trackFunnel queues funnel steps which reach
 * the server in order, that a step the server refuses is marked INVALID without stopping the ones
 * after it, and that the per-user state saved in Preferences records each outcome. It then checks
 * that GarbevanController.sendReport delivers one line holding the user id, the level, the user
 * and session, and the message.
 */
package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.User;
import com.garbevan.api.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import jp.co.quatenor.usacolle.MainActivity;

/**
 * What the game reports to the server: the funnel steps that Garbevan.trackFunnel tracks (each
 * sent once, kept with its state for the user), and the SDK's reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsAndFunnelTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void funnelStepsAndReportsReachTheServer() throws Exception {
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        User user = Garbevan.getCurrentUser();

        // A new step returns true; the first is waited for at the server before two more are
        // queued behind it.
        assertTrue(Garbevan.trackFunnel("tutorial_done"));
        GarbevanServerRule.waitFor(() -> server.server.getReports().funnel(user.getUserId()).contains("tutorial_done"));
        // The server refuses the second step; the chain goes on past it.
        assertTrue(Garbevan.trackFunnel("first stage!"));
        assertTrue(Garbevan.trackFunnel("first_stage"));
        // Steps go one a second.
        GarbevanServerRule.waitFor(() -> {
            // Each pass moves the looper clock by 200 ms, so at one step a second about five
            // passes go by per step before no step is left unsent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !user.hasUnsentFunnelSteps(activity);
        });
        // The refused "first stage!" is missing from the server's list, and the accepted steps
        // keep their order.
        assertEquals(Arrays.asList("tutorial_done", "first_stage"), server.server.getReports().funnel(user.getUserId()));
        // A step already sent returns false and is not queued again.
        assertFalse(Garbevan.trackFunnel("tutorial_done"));

        // The saved state is keyed by step name, covering the refused step as well as the sent
        // ones.
        Map<String, User.FunnelState> saved = Preferences.getFunnelState(activity, user);
        assertEquals(User.FunnelState.SENT, saved.get("tutorial_done"));
        assertEquals(User.FunnelState.INVALID, saved.get("first stage!"));
        assertEquals(User.FunnelState.SENT, saved.get("first_stage"));

        GarbevanController.getInstance().sendReport("item sync failed.");
        // The expected line reads "<user id>:info:User<<name>:<session id>> item sync failed.",
        // sent once.
        GarbevanServerRule.waitFor(() -> server.server.getReports().reports().equals(Collections.singletonList(
                user.getUserId() + ":info:User<" + user.getUsername() + ":" + Garbevan.getSessionId() + "> item sync failed.")));
    }
}
