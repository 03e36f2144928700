package com.garbevan.purchase;

import static org.junit.Assert.assertEquals;

import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanServerRule;
import com.garbevan.ItemOwnership;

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
            GooglePlayMarket.runStartedServices();
            return result[0] != null;
        });

        assertEquals("Failed to purchase: RESULT_USER_CANCELED", result[0]);
        assertEquals(0, Garbevan.quantityOfItem(1));
        final ItemOwnership[] owned = new ItemOwnership[1];
        Garbevan.getQuantityOfItemDirectly(1, new Garbevan.GetQuantityOfItemListener() {
            public void onSuccess(ItemOwnership ownership) {
                owned[0] = ownership;
            }

            public void onFailure(GarbevanError error) {
            }
        });
        GarbevanServerRule.waitFor(() -> owned[0] != null);
        assertEquals(0, owned[0].getQuantity());
    }
}
