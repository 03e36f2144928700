package com.garbevan.purchase;

import static org.junit.Assert.assertEquals;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.garbevan.Config;
import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.stub.server.GameServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On Amazon's Appstore a failed purchase grants nothing; a paid one is registered with the game's
 * server with its receipt, which grants the merchandise's items.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    /** The example game, selling on Amazon's Appstore. */
    public static class Game extends ExampleGameActivity {
        @Override
        protected Config getGameConfig() {
            Config config = super.getGameConfig();
            config.setMarketType(Garbevan.MarketType.Amazon);
            return config;
        }
    }

    /** A signed-in Appstore user; the purchase fails as the default store's does, unless paid. */
    static class Appstore extends PurchasingManager.Store {
        final GameServerStandIn mServer;
        boolean mPays;

        Appstore(GameServerStandIn server) {
            mServer = server;
        }

        @Override
        public GetUserIdResponse getUserId(String requestId) {
            // Every user id request succeeds with the same user.
            return new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "amzn-user");
        }

        @Override
        public PurchaseResponse purchase(String requestId, String sku) {
            if (!mPays) {
                return super.purchase(requestId, sku);
            }
            Receipt receipt = new Receipt(sku, Item.ItemType.CONSUMABLE, mServer.getPurchases().issueAmazonReceipt(sku));
            return new PurchaseResponse(requestId, "amzn-user", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
        }
    }

    @Test
    public void paidAmazonPurchaseIsRegistered() throws Exception {
        Appstore appstore = new Appstore(server.server);
        PurchasingManager.store = appstore;
        GarbevanServerRule.startGame(Game.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 2);

        assertEquals("Failed to purchase.", purchase());
        assertEquals(0, Garbevan.quantityOfItem(1));

        // The same store object is switched to paying, so the second purchase differs from the
        // first only in payment.
        appstore.mPays = true;
        assertEquals("paid", purchase());
        assertEquals(10, Garbevan.quantityOfItem(1));
    }

    private static String purchase() throws Exception {
        // Product "1" is bought through the same helper as the Google Play tests; the array stays
        // null until a listener callback fills it.
        final String[] result = GooglePlayMarket.startPurchase("1");
        GarbevanServerRule.waitFor(() -> result[0] != null);
        return result[0];
    }
}
