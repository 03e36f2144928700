/*
 * Starts the game on the stub server's default master data, checks the first item's and
 * merchandise's names, then acquires 5 and consumes 2 of item 1, comparing the local return, the
 * quantity the listener hears later and a direct read of the server.
 */
package com.garbevan;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Items, categories and merchandise come from the game's master data; acquiring and consuming
 * change the local history first, which is then sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void itemsAreAcquiredAndConsumedLocallyThenOnTheServer() throws Exception {
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        // The get(0) reads below need every list loaded, so the wait covers all three sizes, not
        // just login.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 2
                && Garbevan.getItemCategories().size() == 1 && Garbevan.getMerchandises().size() == 1);
        assertEquals("Carrot", Garbevan.getItems().get(0).toJSONObject().getString("name"));
        assertEquals("Carrot pack", Garbevan.getMerchandises().get(0).getName());

        ItemCalls acquired = new ItemCalls();
        assertEquals(5, Garbevan.acquireItem(1, 5, acquired));
        assertEquals(5, Garbevan.quantityOfItem(1));
        assertEquals(5, acquired.answeredQuantity());

        ItemCalls consumed = new ItemCalls();
        // The local quantity is returned at once: 5 - 2 = 3, before the server answers.
        assertEquals(3, Garbevan.consumeItem(1, 2, consumed));
        assertEquals(3, consumed.answeredQuantity());
        // A direct read shows the local history reached the server.
        assertEquals(3, ItemCalls.serverQuantity(1));
    }
}
