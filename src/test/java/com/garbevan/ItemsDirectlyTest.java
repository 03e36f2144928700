/*
 * Calls acquireItemDirectly and consumeItemDirectly on item 1 and checks that the server ends at 4
 * - 1 = 3 while the local quantity stays 0.
 */
package com.garbevan;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Acquiring and consuming directly go straight to the server, past the local history.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsDirectlyTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void directCallsChangeTheServersQuantity() throws Exception {
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        // No items are set here, so the server's default master data gives two.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 2);

        ItemCalls acquired = new ItemCalls();
        Garbevan.acquireItemDirectly(1, 4, acquired);
        assertEquals(4, acquired.answeredQuantity());
        ItemCalls consumed = new ItemCalls();
        Garbevan.consumeItemDirectly(1, 1, consumed);
        assertEquals(3, consumed.answeredQuantity());

        assertEquals(3, ItemCalls.serverQuantity(1));
        // The local history never saw the direct calls, so it still reports 0.
        assertEquals(0, Garbevan.quantityOfItem(1));
    }
}
