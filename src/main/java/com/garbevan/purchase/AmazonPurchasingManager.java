package com.garbevan.purchase;

import android.content.Context;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.garbevan.devel.PNLog;

import java.util.Map;
import java.util.Set;

public class AmazonPurchasingManager implements AmazonPurchasingObserver.Listener {
	
	private static AmazonPurchasingManager instance = new AmazonPurchasingManager();
	
	public static AmazonPurchasingManager getInstance() {
		return instance;
	}
	
	private AmazonPurchasingObserver purchasingObserver;
	
	private boolean isAvailable; 
	
	private AmazonPurchasingManager() {}

	public void setup(Context context) {
		this.purchasingObserver = new AmazonPurchasingObserver(context, this);
		PurchasingManager.registerObserver(purchasingObserver);
	}

	public void getItemData(Set<String> skuSet) {
		PNLog.w("initiateItemDataRequest(" + skuSet.toString() + ")");

		PurchasingManager.initiateItemDataRequest(skuSet);
	}

	public void purchase(String sku) {

		if (isAvailable) {
			PNLog.w("initiatePurchaseRequest(" + sku + ")");
			PurchasingManager.initiatePurchaseRequest(sku);
		} else {
			PNLog.w("Amazon In-App Purchasing is unavailable.");
		}

	}	

	@Override
	public void onAvailable() {
		isAvailable = true;
    }

	@Override
    public void onItemDataReceived(String requestId, Map<String, Item> itemData) {}

	@Override
    public void onPurchaseComplete(String requestId, Receipt receipt, boolean isAlreadyPurchased) {}

	@Override
    public void onRestored(Set<Receipt> receipts) {}

	@Override
    public void onPurchaseFailure(String requestId) {}

}
