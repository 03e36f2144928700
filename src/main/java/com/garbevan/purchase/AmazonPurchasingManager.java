/*
 * Runs Amazon in-app purchases through one shared instance. setup registers an observer whose
 * callbacks set availability and report purchase outcomes back here. A purchase starts only after
 * the observer has reported availability. Its listener is held until the receipt is registered
 * with the server through RegisterProductTask. The returned ownerships are then stored in
 * ItemHistory, and the listener is told of success or failure at most once.
 */
package com.garbevan.purchase;

import android.content.Context;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.ItemOwnership;
import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.manager.RegisterProductListener;
import com.garbevan.api.tasks.RegisterProductTask;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

public class AmazonPurchasingManager implements AmazonPurchasingObserver.Listener {
	
	private static AmazonPurchasingManager instance = new AmazonPurchasingManager();
	
	public static AmazonPurchasingManager getInstance() {
		return instance;
	}
	
	private AmazonPurchasingObserver purchasingObserver;
	
	private boolean isAvailable; 

	private Garbevan.PurchaseListener purchaseListener;
	
	private AmazonPurchasingManager() {}

	/**
	 * Must run before purchase, because availability becomes true only after the registered
	 * observer calls onAvailable.
	 */
	public void setup(Context context) {
		this.purchasingObserver = new AmazonPurchasingObserver(context, this);
		PurchasingManager.registerObserver(purchasingObserver);
	}

	public void getItemData(Set<String> skuSet) {
		PNLog.w("initiateItemDataRequest(" + skuSet.toString() + ")");

		PurchasingManager.initiateItemDataRequest(skuSet);
	}

	public void purchase(String sku, Garbevan.PurchaseListener listener) {

		if (isAvailable) {
			PNLog.w("initiatePurchaseRequest(" + sku + ")");
			// Only the latest listener is kept, so starting another purchase before this one
			// finishes replaces it.
			purchaseListener = listener;
			PurchasingManager.initiatePurchaseRequest(sku);
		} else {
			PNLog.w("Amazon In-App Purchasing is unavailable.");
			listener.onFailure("Amazon In-App Purchasing is unavailable.");
		}

	}	

	@Override
	public void onAvailable() {
		isAvailable = true;
    }

	@Override
    public void onItemDataReceived(String requestId, Map<String, Item> itemData) {}

	/**
	 * Registers the receipt with the game's server, which grants the merchandise's items.
	 */
	@Override
    public void onPurchaseComplete(String requestId, Receipt receipt, boolean isAlreadyPurchased) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The session, SKU and purchase token are sent as name-value pairs with the
		// register-product request.
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("sku", receipt.getSku()));
		params.add(new BasicNameValuePair("purchase_token", receipt.getPurchaseToken()));
		new RegisterProductTask(GarbevanController.getInstance().getHttpService(), new RegisterProductListener() {
			public void onSuccess(HashMap<String, ItemOwnership> ownerships) {
				// Each returned ownership updates the local item history before the listener hears
				// of success.
				for (ItemOwnership ownership : ownerships.values()) {
					ItemHistory.getInstance().updateOwnership(ownership);
				}
				finishPurchase(null);
			}

			public void onFailure(GarbevanError error) {
				finishPurchase("Failed to register the purchase.");
			}

			public void onException(Exception exn) {
				finishPurchase("Failed to register the purchase.");
			}

			public void onComplete() {
			}
		}).execute(params);
	}

	@Override
    public void onRestored(Set<Receipt> receipts) {}

	@Override
    public void onPurchaseFailure(String requestId) {
		finishPurchase("Failed to purchase.");
	}

	/** Tells the listener of the running purchase; null reason = success. */
	private void finishPurchase(String failureReason) {
		// The listener is cleared before it is called, so later callbacks for the same purchase
		// find null and return without notifying a second time.
		Garbevan.PurchaseListener listener = purchaseListener;
		purchaseListener = null;
		if (listener == null) {
			return;
		}
		if (failureReason == null) {
			listener.onSuccess();
		} else {
			listener.onFailure(failureReason);
		}
	}

}
