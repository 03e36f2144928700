package com.garbevan.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.api.util.Preferences;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A purchase that the buyer pays in the market is registered with the game's server, which grants
 * the merchandise's items; a restore on a fresh install brings them back.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void paidPurchaseGrantsTheMerchandise() throws Exception {
        MarketBillingServiceStandIn market = GooglePlayMarket.install(server.server);
        // The buyer pays, so the market reports the purchase as paid.
        market.setBuyerPays(true);
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getMerchandises().size() == 1);

        final String[] result = GooglePlayMarket.startPurchase("1");
        GarbevanServerRule.waitFor(() -> {
            // The market's broadcasts only queue service starts; they run here on each pass.
            GooglePlayMarket.runStartedServices();
            // Also waits until the app has confirmed every notification the market sent.
            return result[0] != null && market.allNotificationsConfirmed();
        });

        assertEquals("paid", result[0]);
        // The carrot pack: ten carrots.
        assertEquals(10, Garbevan.quantityOfItem(1));

        // A fresh install: the game's data is gone, and the player comes back with the user key
        // (as another game of the maker hands it on).
        Application app = RuntimeEnvironment.getApplication();
        // The user key is read before logout and before the data is wiped.
        String userKey = Preferences.getUserKey(app, Garbevan.getCurrentUser().getStringUserId());
        GarbevanController.getInstance().logout();
        for (String database : app.databaseList()) {
            app.deleteDatabase(database);
        }
        for (String preferences : new File(app.getDataDir(), "shared_prefs").list()) {
            // deleteSharedPreferences takes the name without its ".xml" ending.
            app.deleteSharedPreferences(preferences.replace(".xml", ""));
        }
        Preferences.saveUserKey(app, userKey, "-1");
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getMerchandises().size() == 1);
        // After the wipe the local count of item 1 is zero again.
        assertEquals(0, Garbevan.quantityOfItem(1));

        // The market sends the purchase again: its carrots come back, and are not granted twice.
        GarbevanController.getInstance().restore();
        GarbevanServerRule.waitFor(() -> {
            GooglePlayMarket.runStartedServices();
            // Waits only until item 1 is non-zero. The check below then shows it is ten, not
            // twenty.
            return Garbevan.quantityOfItem(1) != 0;
        });
        assertEquals(10, Garbevan.quantityOfItem(1));
    }
}
