package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Garbevan.unlockAchievement(s) from the program's start, by a registered player: the unlock is
 * stored at once, shown on the activity and sent; the achievements come from master data and the
 * local store. Unlocking twice counts once; an unknown achievement is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void unlockIsStoredShownAndSent() throws Exception {
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getAchievements().size() == 2);
        PlayerSupport.register("bunny");
        assertEquals("Collector", Garbevan.getAchievements().get(1).getTitle());
        assertTrue(Garbevan.getUnlockedAchievements().isEmpty());

        Garbevan.unlockAchievement(1);
        assertTrue(Garbevan.isAchievementUnlocked(1));
        assertFalse(Garbevan.isAchievementUnlocked(2));
        assertEquals(ids(1), ids(Garbevan.getUnlockedAchievements()));
        // Achievement 1 alone is worth 10 points; the later total builds on this.
        assertEquals(10, Garbevan.getCurrentUser().getAchievementPoint());
        View notification = GarbevanController.getInstance().getNotificationManager().mNotificationView;
        TextView title = notification.findViewById(R.id.TextView01);
        // The notification text is set on the main looper after the unlock, so up to 50 rounds of
        // 100 ms of looper time (about 5 s) run until the title appears.
        for (int i = 0; i < 50 && !"First hop".contentEquals(title.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("First hop", title.getText().toString());
        assertEquals("10", ((TextView) notification.findViewById(R.id.TextView03)).getText().toString());
        // The notification is drawn into the game activity's own window.
        assertSame(activity.getWindow().getDecorView(), notification.getRootView());
        Bitmap icon = ((BitmapDrawable) ((ImageView) notification.findViewById(R.id.ImageView02)).getDrawable()).getBitmap();
        // The shown icon is a bitmap made from another bitmap, so two shadows are read to reach
        // the resource it was decoded from.
        assertEquals(R.drawable.pn_achievement_point_icon, shadowOf(shadowOf(icon).getCreatedFromBitmap()).getCreatedFromResId());
        PlayerSupport.waitForServerUnlocks(1);

        // an unknown id is refused (no points, not listed, not on the server: its request goes
        // before the next one); twice counts once
        Garbevan.unlockAchievement(99);
        Garbevan.unlockAchievements(new ArrayList<Integer>(Arrays.asList(1, 2)));
        // 30 is the 10 already held plus 20 for achievement 2, because the repeated 1 and the
        // refused 99 add nothing.
        assertEquals(30, Garbevan.getCurrentUser().getAchievementPoint());
        assertEquals(ids(1, 2), ids(Garbevan.getUnlockedAchievements()));
        PlayerSupport.waitForServerUnlocks(1, 2);
    }

    private static List<Integer> ids(Integer... ids) {
        return Arrays.asList(ids);
    }

    /**
     * Keeps list order, so comparing the id lists also checks the order the SDK returns.
     */
    private static List<Integer> ids(List<Achievement> achievements) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Achievement achievement : achievements) {
            ids.add(achievement.getAchievementId());
        }
        return ids;
    }
}
