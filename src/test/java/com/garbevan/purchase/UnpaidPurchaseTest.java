package com.garbevan.purchase;

import static org.junit.Assert.assertEquals;

import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.ItemCalls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A purchase that the buyer leaves unpaid fails, and grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnpaidPurchaseTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void unpaidPurchaseGrantsNothing() throws Exception {
        GooglePlayMarket.install(server.server);
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getMerchandises().size() == 1);

        final String[] result = GooglePlayMarket.startPurchase("1");
        GarbevanServerRule.waitFor(() -> {
            // On each poll, this runs the billing services that the market's broadcasts started,
            // until the listener has an answer.
            GooglePlayMarket.runStartedServices();
            return result[0] != null;
        });

        assertEquals("Failed to purchase: RESULT_USER_CANCELED", result[0]);
        assertEquals(0, Garbevan.quantityOfItem(1));
        assertEquals(0, ItemCalls.serverQuantity(1));
    }
}
