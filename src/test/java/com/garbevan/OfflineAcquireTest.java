package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * An acquire made while the server cannot be reached is kept in the local history and sent when
 * the server is back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineAcquireTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void offlineAcquireIsSyncedLater() throws Exception {
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 2
                && Garbevan.getMerchandises().size() == 1);

        server.server.stop();
        ItemCalls acquired = new ItemCalls();
        assertEquals(4, Garbevan.acquireItem(1, 4, acquired));
        assertEquals(4, Garbevan.quantityOfItem(1));
        GarbevanServerRule.waitFor(() -> acquired.mError != null);
        assertNull(acquired.mOwnerships);

        server.server.start();
        InternalSettings.mEndpointBase = server.server.getBaseUrl();
        // The history tries again after a delay that doubles with each failure.
        GarbevanServerRule.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return acquired.mOwnerships != null;
        });
        assertEquals(4, acquired.mOwnerships.get(0).getQuantity());
        assertEquals(4, ItemCalls.serverQuantity(1));
    }
}
