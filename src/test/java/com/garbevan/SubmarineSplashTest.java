package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.garbevan.ui.parts.SplashDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.co.quatenor.usacolle.MainActivity;

/**
 * A submarine splash, which the game does not show, is announced at its start by a system
 * notification that opens SplashActivity. The splash
 * window after the start runs on the looper's clock (GarbevanCore, SplashManager), so that a slow
 * login does not close it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.garbevan.GarbevanCore", "com.garbevan.api.manager.SplashManager" })
public class SubmarineSplashTest {

    // 60 * 60 * 1000 = 3,600,000 ms. The product is computed in int and fits well within it.
    private static final long HOUR = 60 * 60 * 1000;

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void submarineSplashIsAnnouncedAtItsStartAndOpensSplashActivity() throws Exception {
        long now = System.currentTimeMillis();
        // The splash starts one hour after `now` and ends two hours after it, so it is not running
        // at login. `now` is read first because the alarm's trigger time is checked against it.
        server.server.getSplashes().add(server.server.getBaseUrl(), "New stage tonight", now + HOUR, now + 2 * HOUR, 0, true, null);
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());

        // Nothing is shown now; an alarm is set for the splash's start.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof SplashDialog);
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The one-second margin allows for the SDK reading its own clock a little after `now`.
        assertEquals(now + HOUR, alarm.getTriggerAtMs(), 1000);

        // At the start the system delivers the alarm; the notification opens SplashActivity.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The splash notification is posted under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("New stage tonight", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        GarbevanServerRule.waitFor(() -> {
            // Each poll advances the looper by 200 ms, so the splash window, which runs on that
            // clock, moves forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ShadowDialog.getLatestDialog() instanceof SplashDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.splash_dissmissButton).performClick();
        // Dismissing the splash dialog also finishes its activity.
        assertTrue(splashActivity.isFinishing());
    }
}
