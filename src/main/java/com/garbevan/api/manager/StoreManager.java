/*
 * Routes billing calls to the Google Play or Amazon manager chosen in setup, through one eagerly
 * created instance. setup must run first. Until then storeType is null, so purchase reports
 * failure to the listener, and restore and finalizeIncompleteTransactions do nothing. Those two
 * act only for Google Play.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.content.Context;

import com.garbevan.Garbevan;
import com.garbevan.devel.PNLog;
import com.garbevan.purchase.AmazonPurchasingManager;
import com.garbevan.purchase.GooglePlayBillingManager;
import com.garbevan.purchase.SuspendedPurchaseListener;

public class StoreManager {
	
	private static StoreManager instance = new StoreManager();
	public static StoreManager getInstance() {
		return StoreManager.instance;
	}
	private StoreManager() {}
	
	private Garbevan.MarketType storeType;
	
	/**
	 * The type is stored before dispatch, so calling setup again with another type switches later
	 * routing. An unrecognized or null type only logs a warning, and purchases then fail.
	 */
	public void setup(Context ctx, Garbevan.MarketType storeType, SuspendedPurchaseListener listener) {
		this.storeType = storeType;
		if (storeType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().setup(ctx, listener);
		} else if (storeType == Garbevan.MarketType.Amazon) {
			AmazonPurchasingManager.getInstance().setup(ctx);
		} else {
			PNLog.w("Store is not specified.");
		}
	}
	
	public void purchase(Activity activity, String productId, final Garbevan.PurchaseListener listener) {
		if (storeType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().purchase(activity, productId, listener);
		} else if (storeType == Garbevan.MarketType.Amazon) {
			AmazonPurchasingManager.getInstance().purchase(productId, listener);
		} else {
			listener.onFailure("Store is not specified.");
		}
	}
	
	public void restore() {
		if (storeType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().restore();
		}
	}
	
	public void finalizeIncompleteTransactions() {
		if (storeType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().finalizeIncompleteTransactions();
		}
	}
}
