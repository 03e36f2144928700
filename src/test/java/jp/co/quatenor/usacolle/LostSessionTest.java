package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertNotEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.stub.server.GameServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * A session that the server drops is found when the game comes back to the foreground, and the
 * SDK logs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class LostSessionTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void droppedSessionIsLostAndLoggedInAgain() throws Exception {
        ActivityController<MainActivity> host = GarbevanServerRule.startGame(MainActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        // Kept so the dropped session can be told apart from the one the SDK gets next.
        String lost = Garbevan.getSessionId();

        // The server forgets the session, but the SDK still holds its id until the game comes
        // back.
        GameServerStandIn.dropSession(lost);
        // Pause and stop together send the game to the background, as on a device.
        host.pause().stop();
        // Network monitoring pauses five seconds after the game goes to the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.restart().resume();

        // Waiting only for a non-null id would pass at once with the old one, so the new id must
        // also differ.
        GarbevanServerRule.waitFor(() -> Garbevan.getSessionId() != null && !lost.equals(Garbevan.getSessionId()));
        assertNotEquals(lost, Garbevan.getSessionId());
    }
}
