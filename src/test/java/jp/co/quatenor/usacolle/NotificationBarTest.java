package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The notification bar: MainActivity adds its container on resume and drops it on pause; the SDK's
 * NotificationManager shows the login welcome there. The server's game version equals the app's
 * (1.0), so no new version is announced after it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBarTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void welcomeIsShownInTheBarAndTheBarLeavesOnPause() throws Exception {
        ActivityController<MainActivity> host = GarbevanServerRule.startGame(MainActivity.class);
        MainActivity activity = host.get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        // The welcome uses the user's display name.
        String welcome = "Welcome, " + Garbevan.getCurrentUser().getDisplayname() + "!";
        GarbevanServerRule.waitFor(() -> {
            // Each check advances the main looper by 100 ms, so the bar's timed steps run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The container may not have been added yet, so a null view keeps the wait going.
            return activity.findViewById(R.id.TextView02) != null && welcome.equals(text(activity, R.id.TextView02));
        });
        assertEquals("Logged in", text(activity, R.id.TextView01));

        // The welcome leaves after its 3.5 s; an equal version brings no other message.
        GarbevanServerRule.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // When the welcome leaves, the container is made invisible, not removed.
            return activity.findViewById(R.id.FrameLayout02).getVisibility() == View.INVISIBLE;
        });
        // Three more seconds show that no later message follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.FrameLayout02).getVisibility());
        // The welcome text stays in place; only its container is hidden.
        assertEquals(welcome, text(activity, R.id.TextView02));

        host.pause();
        // On pause the container leaves the activity's views.
        assertNull(activity.findViewById(R.id.FrameLayout02));
        host.resume();
        // On resume it is added again, still invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.FrameLayout02).getVisibility());
    }

    /**
     * Throws if the view is missing or is no TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
