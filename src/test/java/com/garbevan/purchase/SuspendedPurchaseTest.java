package com.garbevan.purchase;

import static org.junit.Assert.assertEquals;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.garbevan.Config;
import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A purchase that finishes while no purchase call waits for it (a suspended purchase) is
 * registered, and the game hears of it through onSuspendedPurchaseFinished.
 */
@RunWith(RobolectricTestRunner.class)
public class SuspendedPurchaseTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    /** The example game, noting the suspended purchases it is told of. */
    public static class Game extends ExampleGameActivity {
        String mFinishedProduct;

        // A game activity declares its Config itself.
        @Override
        protected Config getGameConfig() {
            return super.getGameConfig();
        }

        @Override
        public void onSuspendedPurchaseFinished(String productID) {
            mFinishedProduct = productID;
        }
    }

    @Test
    public void suspendedPurchaseEndsInOnSuspendedPurchaseFinished() throws Exception {
        MarketBillingServiceStandIn market = GooglePlayMarket.install(server.server);
        // The activity is kept to read what onSuspendedPurchaseFinished recorded.
        Game game = GarbevanServerRule.startGame(Game.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 2);

        // The market finishes a purchase with no Garbevan.purchase call waiting for it.
        market.finishPurchaseLater(game.getPackageName(), "1");
        GarbevanServerRule.waitFor(() -> {
            GooglePlayMarket.runStartedServices();
            // Done only once the game has heard of it and every market notification is confirmed.
            return game.mFinishedProduct != null && market.allNotificationsConfirmed();
        });

        assertEquals("1", game.mFinishedProduct);
        // The purchase is registered like any other: ten of item 1.
        assertEquals(10, Garbevan.quantityOfItem(1));
    }
}
