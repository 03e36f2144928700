package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.garbevan.GarbevanController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as its host would, and prints what it shows and what the SDK reports.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsTheSdkWithTheActivitysConfig() {
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = host.get();

        GarbevanController controller = GarbevanController.getInstance();
        assertNotNull(controller);
        assertSame(activity, GarbevanController.getMainActivity());
        assertSame(activity, controller.getGameGarbevanListener());
        assertEquals("YOUR_GAME_KEY", controller.getConfig().getGameKey());
        System.out.println("MainActivity shows: " + activity.getWindow().getDecorView());
        System.out.println("SDK: game key " + controller.getConfig().getGameKey()
                + ", user " + controller.getCurrentUser());
    }
}
