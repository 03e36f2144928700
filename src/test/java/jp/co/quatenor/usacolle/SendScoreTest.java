package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanServerRule;
import com.garbevan.PlayerSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The game's GarbevanLbSendScore from the program's start: the score is stored on the device at
 * once. A guest's score stays there (the SDK sends nothing for guests) and reaches the server when
 * the player registers.
 */
@RunWith(RobolectricTestRunner.class)
public class SendScoreTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void guestScoreIsStoredAndSentOnceThePlayerRegisters() throws Exception {
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        // Two leaderboards are expected; ids 1 and 2 are the ones checked on the server below.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getLeaderboards().size() == 2);
        assertTrue(Garbevan.getCurrentUser().isGuest());

        activity.GarbevanLbSendScore(120, 1);
        // Stored on the device at once, with no server round trip.
        assertEquals(120, Garbevan.latestScoreOnLeaderboard(1));
        // a guest may not post directly either
        final AtomicReference<GarbevanError> refused = new AtomicReference<GarbevanError>();
        // The error is read right after this call, so the assertion relies on a guest's refusal
        // being reported before postScoreDirectly returns.
        Garbevan.postScoreDirectly(300, 1, false, new Garbevan.PostScoreListener() {
            public void onSuccess(long score) {
            }

            public void onFailure(GarbevanError error) {
                refused.set(error);
            }
        });
        assertEquals(GarbevanError.guestUserError, refused.get());
        // Neither the stored 120 nor the refused 300 is on the server while the player is a guest.
        assertEquals(Collections.emptyMap(), PlayerSupport.serverScores(1, 2));

        PlayerSupport.register("bunny");
        // Only 120 arrives: the refused 300 was never stored.
        PlayerSupport.waitForServerScores(Collections.singletonMap(1, 120L));
    }
}
