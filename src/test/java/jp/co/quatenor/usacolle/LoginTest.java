/*
 * Starts MainActivity as the game's host does and waits for the SDK to log in. It then checks the
 * login from several sides: the activity's IsGarbevanLogin, a positive user id, a session id, and
 * a user key saved in preferences under the user's string id. The final wait shows that the master
 * data's two leaderboards arrive after the login.
 */
package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.api.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login from the program's start against the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void newPlayerGetsAUserKeyAndLogsIn() throws Exception {
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        GarbevanController controller = GarbevanController.getInstance();
        assertTrue(activity.IsGarbevanLogin());
        assertTrue(controller.getCurrentUser().getUserId() > 0);
        assertNotNull(Garbevan.getSessionId());
        // The user key is stored under the string form of the user id, not the int form.
        assertNotNull(Preferences.getUserKey(activity, controller.getCurrentUser().getStringUserId()));
        // Master data is synced after the login.
        GarbevanServerRule.waitFor(() -> Garbevan.getLeaderboards().size() == 2);
    }
}
