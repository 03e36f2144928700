/*
 * Starts MainActivity with the game server that GarbevanServerRule runs, checks that the SDK's
 * controller took the activity as its listener and its game key, then waits for login and prints
 * the user, session and game title. The printed lines are output for whoever runs the test, not
 * assertions.
 */
package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity as its host would, with the game server stand-in, and prints what it shows
 * and what the SDK reports. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void startsTheSdkWithTheActivitysConfig() throws Exception {
        // startGame gives back the activity's controller, and get() is the created activity that
        // the checks below compare against.
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();

        GarbevanController controller = GarbevanController.getInstance();
        assertNotNull(controller);
        assertSame(activity, controller.getGameGarbevanListener());
        assertEquals("YOUR_GAME_KEY", controller.getConfig().getGameKey());
        System.out.println("MainActivity shows: " + activity.getWindow().getDecorView());

        // Login finishes asynchronously, so waitFor polls until it holds, and the user, session
        // and game are read only after it.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        assertSame(activity, GarbevanController.getMainActivity());
        System.out.println("Logged in: user " + Garbevan.getCurrentUser().getUserId() + " ("
                + Garbevan.getCurrentUser().getUsername() + "), session " + Garbevan.getSessionId()
                + ", game " + controller.getCurrentGame().getGameTitle());
    }
}
