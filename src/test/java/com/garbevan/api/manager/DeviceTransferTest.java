package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.provider.Settings;

import com.garbevan.DeviceLoginGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

/**
 * A game that logs in by its device moves the device to the account it switches to, so that the
 * device logs in as that user from then on (/device/transfer).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTransferTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void switchingAccountTransfersTheDevice() throws Exception {
        // A fixed ANDROID_ID makes the transfer report predictable, as "a1b2c3d4:<user id>".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        int rabbit = server.server.addUser("rabbit", "carrot1");
        // The device logs in under a locale with a language only: no country, so no currency.
        Locale old = Locale.getDefault();
        // The default locale is shared by the whole JVM. It is restored in finally even if the
        // login wait throws.
        Locale.setDefault(Locale.ENGLISH);
        try {
            GarbevanServerRule.startGame(DeviceLoginGameActivity.class);
            GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        } finally {
            Locale.setDefault(old);
        }
        // The device logs in as a different user, so the switch to rabbit is a real change.
        assertNotEquals(rabbit, Garbevan.getCurrentUser().getUserId());

        GarbevanController.getInstance().switchUserByGarbevan("rabbit", "carrot1", new NullSessionManagerListener());
        GarbevanServerRule.waitFor(() -> !server.server.getReports().transfers().isEmpty());
        // Exactly one transfer is made, moving this device to rabbit's id.
        assertEquals(Collections.singletonList("a1b2c3d4:" + rabbit), server.server.getReports().transfers());
        GarbevanServerRule.waitFor(() -> Garbevan.getCurrentUser().getUserId() == rabbit);
    }
}
