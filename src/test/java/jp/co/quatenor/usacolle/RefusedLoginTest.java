package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.stub.server.GameServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * A login that the server refuses is tried again later. GarbevanCore's clock is the looper's here,
 * so that the test can let the retry delay pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garbevan.GarbevanCore")
public class RefusedLoginTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void refusedLoginIsRetried() throws Exception {
        // Only one login is refused, so the retry after the delay is let through.
        GameServerStandIn.refuseNextLogins(1);
        GarbevanServerRule.startGame(MainActivity.class);
        // The counter reaching 0 means the refused login has reached the server.
        GarbevanServerRule.waitFor(() -> GameServerStandIn.loginsToRefuse() == 0);
        // Runs the main looper's pending tasks so the refusal has been handled before the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Garbevan.isLoggedIn());

        // Moving the looper clock moves GarbevanCore's clock only because that class is
        // instrumented (see @Config); 15 seconds must exceed the retry delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        assertTrue(Garbevan.getCurrentUser().getUserId() > 0);
    }
}
