/*
 * Stops and restarts the rule's stub server around acquires to check that the local history keeps
 * them and sends them later. After each restart the endpoint base is pointed at the server again,
 * and each poll moves the main looper's clock a second so the history's delayed retries come due.
 * The second round also queues an acquire and a consume of item 3 that cancel out, and checks item
 * 1 ends at 4 + 4 = 8 on the server.
 */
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
        server.server.getGame().set("items", "[{\"id\":1,\"name\":\"Carrot\",\"max_quantity\":99,\"category_id\":\"1\"},"
                + "{\"id\":2,\"name\":\"Coin\",\"max_quantity\":-1,\"category_id\":\"1\",\"is_coin\":true},"
                + "{\"id\":3,\"name\":\"Seed\",\"category_id\":\"1\"}]");
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 3
                && Garbevan.getMerchandises().size() == 1);

        // Stopped only after master data is loaded, so the item and its limit are known offline.
        server.server.stop();
        ItemCalls acquired = new ItemCalls();
        // The acquire still counts locally and returns 4; only the send fails, so the listener
        // gets an error and no ownerships.
        assertEquals(4, Garbevan.acquireItem(1, 4, acquired));
        assertEquals(4, Garbevan.quantityOfItem(1));
        GarbevanServerRule.waitFor(() -> acquired.mError != null);
        assertNull(acquired.mOwnerships);

        server.server.start();
        // Points the SDK at the restarted server's base URL, read after start.
        InternalSettings.mEndpointBase = server.server.getBaseUrl();
        // The history tries again after a delay that doubles with each failure.
        GarbevanServerRule.waitFor(() -> {
            // Each poll moves the looper clock a second, so the growing retry delays pass without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return acquired.mOwnerships != null;
        });
        // 4, not 8: the held acquire was sent once.
        assertEquals(4, acquired.mOwnerships.get(0).getQuantity());
        assertEquals(4, ItemCalls.serverQuantity(1));

        // Offline again: item 3's unsent deltas cancel out, item 1's acquire is still sent once.
        server.server.stop();
        ItemCalls more = new ItemCalls();
        Garbevan.acquireItem(1, 4, more);
        // Waiting for the failure makes sure item 1's acquire was tried while offline, before item
        // 3's pair is queued.
        GarbevanServerRule.waitFor(() -> more.mError != null);
        Garbevan.acquireItem(3, 3, new ItemCalls());
        Garbevan.consumeItem(3, 3, new ItemCalls());
        server.server.start();
        InternalSettings.mEndpointBase = server.server.getBaseUrl();
        GarbevanServerRule.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return more.mOwnerships != null;
        });
        // 8 = the 4 synced earlier + this 4; a repeated send would make it more.
        assertEquals(8, ItemCalls.serverQuantity(1));
    }
}
