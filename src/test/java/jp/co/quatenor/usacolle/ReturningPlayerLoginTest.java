package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertEquals;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.api.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A player who has played before logs in with the user key kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturningPlayerLoginTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void savedUserKeyLogsInWithoutGeneratingOne() throws Exception {
        // The server knows this key, so logging in with it reaches that key's player, not a new
        // one.
        String userKey = server.server.issueUserKey();
        // Saved before the game starts, so the first login finds it.
        Preferences.saveUserKey(RuntimeEnvironment.getApplication(), userKey, "-1");

        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        // The key's own player, not a new one made for a generated key.
        assertEquals(1, Garbevan.getCurrentUser().getUserId());
        // Read back with "1" where it was saved with "-1"; the key must be the one issued above.
        assertEquals(userKey, Preferences.getUserKey(RuntimeEnvironment.getApplication(), "1"));
    }
}
