package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A game version on the server newer than the app's (1.0) is announced in the notification bar
 * after the welcome; tapping it opens the market at the game's package.
 */
@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void newerVersionIsAnnouncedAndOpensTheMarket() throws Exception {
        // Set before the start, so the server reports 1.10 at login.
        server.server.getGame().setVersion("1.10");
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        // After the welcome (3.5 s and a pause), the version message follows.
        GarbevanServerRule.waitFor(() -> {
            // Each check advances the main looper by 100 ms, so the welcome's timed steps run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The view is null until the bar's container has been added.
            TextView title = activity.findViewById(R.id.TextView01);
            return title != null && "Version 1.10 is available.".equals(title.getText().toString());
        });
        assertEquals("Tap here to get the new version.", ((TextView) activity.findViewById(R.id.TextView02)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        // A tap on the bar's container.
        activity.findViewById(R.id.FrameLayout02).performClick();
        // The market is opened from the application, so the intent is read from the application's
        // shadow.
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The query carries the app's package name.
        assertEquals("market://search?q=pname:jp.co.quatenor.usacolle", market.getDataString());
    }
}
