package com.garbevan.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A purchase that the buyer pays in the market is registered with the game's server, which grants
 * the merchandise's items.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void paidPurchaseGrantsTheMerchandise() throws Exception {
        MarketBillingServiceStandIn market = GooglePlayMarket.install(server.server);
        market.setBuyerPays(true);
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getMerchandises().size() == 1);

        final String[] result = GooglePlayMarket.startPurchase("1");
        GarbevanServerRule.waitFor(() -> {
            GooglePlayMarket.runStartedServices();
            return result[0] != null && market.allNotificationsConfirmed();
        });

        assertEquals("paid", result[0]);
        // The carrot pack: ten carrots.
        assertEquals(10, Garbevan.quantityOfItem(1));
    }
}
