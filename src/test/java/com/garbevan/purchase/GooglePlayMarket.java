package com.garbevan.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.garbevan.Garbevan;
import com.garbevan.stub.server.GameServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the system's part for the market stand-in: makes its billing service resolve and bind, and
 * runs the billing service of the app that the market's broadcasts start.
 */
final class GooglePlayMarket {

    /**
     * Start ids only grow across the whole test run, so no two starts share one.
     */
    private static int sStartId;

    private GooglePlayMarket() {
    }

    /** Installs the market app's billing service; the game's server is given the market's key. */
    static MarketBillingServiceStandIn install(GameServerStandIn server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MarketBillingServiceStandIn market = new MarketBillingServiceStandIn(app);
        // The resolve and bind entries are keyed by this intent. The SDK's bind intent must match
        // its action and package for them to apply.
        Intent bind = new Intent(MarketBillingServiceStandIn.ACTION_BIND).setPackage(MarketBillingServiceStandIn.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = MarketBillingServiceStandIn.PACKAGE;
        info.serviceInfo.name = "MarketBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(MarketBillingServiceStandIn.PACKAGE, info.serviceInfo.name), market);
        // The game's server is given the market's public key to check what the market signs.
        server.getPurchases().setMarketPublicKey(market.getPublicKey());
        return market;
    }

    /** Runs the app's billing service for each start that a broadcast asked for. */
    static void runStartedServices() {
        Intent started;
        // Drains every started service. Starts for other services are taken off the queue without
        // running.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && GooglePlayBillingService.class.getName().equals(started.getComponent().getClassName())) {
                // Each start is run through create and startCommand with a fresh start id.
                Robolectric.buildService(GooglePlayBillingService.class, started).create().startCommand(0, ++sStartId);
            }
        }
    }

    /**
     * Buys the product as the game does; the answer ("paid", or the failure's message) is put in
     * the array when the purchase listener hears it.
     */
    static String[] startPurchase(String productId) {
        // A one-element array lets the listener set the answer. It stays null until the listener
        // runs, so callers poll it.
        final String[] result = new String[1];
        Garbevan.purchase(productId, new Garbevan.PurchaseListener() {
            public void onSuccess() {
                result[0] = "paid";
            }

            public void onFailure(String error) {
                result[0] = error;
            }
        });
        return result;
    }
}
