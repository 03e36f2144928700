/*
 * Turns Amazon purchasing SDK callbacks into the narrower Listener interface and drives the
 * start-up chain. Once the SDK is available it asks for the user ID. Once that succeeds it asks
 * for all purchase updates from the beginning, paging with the returned offset while more remain.
 * It tracks the current Amazon user: the first successful lookup signals availability, and a
 * purchase answered for a different user triggers a fresh restore. Item data and purchase results
 * are logged and then forwarded to the listener.
 */
package com.garbevan.purchase;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.Map;
import java.util.Set;

public class AmazonPurchasingObserver extends BasePurchasingObserver {

	private Listener listener;

	/**
	 * The context goes to the SDK base class. The listener receives every forwarded event and is
	 * called without null checks.
	 */
	public AmazonPurchasingObserver(Context context, Listener listener) {
	    
	    super(context);
	    
	    this.listener = listener;
    }

	/* (non-Javadoc)
     * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onSdkAvailable(boolean)
     */
    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
    	PNLog.i(LogFilter.STORE, "onSdkAvailable(isSandboxMode:" + isSandboxMode + ")");
		
		// The request ID is only logged; the answer arrives later in onGetUserIdResponse.
		String requestId = PurchasingManager.initiateGetUserIdRequest();
		PNLog.w("initiateGetUserIdRequest(RequestId:" + requestId);
    }

    /* (non-Javadoc)
     * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onGetUserIdResponse(com.amazon.inapp.purchasing.GetUserIdResponse)
     */
    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
    	PNLog.i(LogFilter.STORE, "onGetUserIdResponse(RequestId:" + response.getRequestId()
				+ ", Status:" + response.getUserIdRequestStatus() + ")");

		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			
			// currentUserId is null only before the first successful lookup, so onAvailable fires
			// once even if later lookups succeed.
			if (currentUserId == null) {
				listener.onAvailable();
			}
			
			PNLog.i(LogFilter.STORE, "UserId: " + response.getUserId());
			currentUserId = response.getUserId();
			
			PNLog.w("initiatePurchaseUpdatesRequest()");
			// Restoring from the beginning replays all past receipts for this user.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		} else {
			PNLog.w("Failed to get user ID.");
		}
    }

    /**
     * Null until the first successful user-ID response, then replaced when a purchase response
     * names another user.
     */
    private String currentUserId;

	/* (non-Javadoc)
     * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseUpdatesResponse(com.amazon.inapp.purchasing.PurchaseUpdatesResponse)
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    	PNLog.i(LogFilter.STORE, "onPurchaseUpdatesResponse(RequestId:" + response.getRequestId()
				+ ", Status:" + response.getPurchaseUpdatesRequestStatus() + ")");
			
			if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				PNLog.i(LogFilter.STORE, "RevokedSkus(Count:" + response.getRevokedSkus().size() + ")");
				for (String revokedSku : response.getRevokedSkus()) {
					PNLog.w("RevokedSku: " + revokedSku);
				}
				
				for (Receipt receipt : response.getReceipts()) {
					// Only entitled items are expected. Other types are logged as warnings but
					// still passed on in the receipt set below.
					if (receipt.getItemType() == Item.ItemType.ENTITLED) {
						PNLog.i(LogFilter.STORE, "Receipt(Sku:" + receipt.getSku()  
								+ ", PurchaseToken:" + receipt.getPurchaseToken() + ")");
					} else {
						PNLog.w("Invalid item type is found. (" + receipt.getItemType() + ")");
					}

				}
				
				listener.onRestored(response.getReceipts());

				// Each page reaches onRestored before the next page is requested with this
				// response's offset.
				if (response.isMore()) {
					PNLog.i(LogFilter.STORE, "Has more purchases.");
					PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
				}
			} else {
				PNLog.w("Failed to update purchases.");
			}
    }

	/* (non-Javadoc)
     * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onItemDataResponse(com.amazon.inapp.purchasing.ItemDataResponse)
     */
    @Override
    public void onItemDataResponse(ItemDataResponse response) {
			PNLog.i(LogFilter.STORE, "onItemDataResponse(RequestId:" + response.getRequestId()
					+ ", Status:" + response.getItemDataRequestStatus() + ")");
			
			// Any status other than FAILED counts as usable, so a response with some unavailable
			// SKUs still reaches the listener after they are logged.
			if (response.getItemDataRequestStatus() != ItemDataResponse.ItemDataRequestStatus.FAILED) {
				for (String sku : response.getUnavailableSkus()) {
					PNLog.w("UnavailableSku: " + sku);
				}
				
				Map<String, Item> item_data = response.getItemData();
				for (String sku : item_data.keySet()) {
					Item item = item_data.get(sku);
					PNLog.i(LogFilter.STORE, "Item(Sku:" + item.getSku()
							 + ", Title:" + item.getTitle()
							 + ", Type:" + item.getItemType()
							 + ", Price:" + item.getPrice()
							 + ", Description:" + item.getDescription());
				}
				
				listener.onItemDataReceived(response.getRequestId(), item_data);
			} else {
				PNLog.w("Failed to get item data.");
			}
    }

	/* (non-Javadoc)
     * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse)
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
    	String strResponse = "onPurchaseResponse(RequestId:" + response.getRequestId()
				+ ", Status:" + response.getPurchaseRequestStatus() + ")";
		PNLog.i(LogFilter.STORE, strResponse);
		
		// A purchase under a user other than the tracked one switches tracking to that user and
		// restores its purchases from the start. Nothing happens while no user is tracked yet.
		if (currentUserId != null && !currentUserId.equals(response.getUserId())) {
			currentUserId = response.getUserId();
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
		
		final Receipt receipt = response.getReceipt();
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			PNLog.i(LogFilter.STORE, "Receipt(Sku:" + receipt.getSku() 
					+ ", Type:" + receipt.getItemType()
					+ ", PurchaseToken:" + receipt.getPurchaseToken() + ")");
			
			listener.onPurchaseComplete(response.getRequestId(), receipt, false);
			break;
		// Already-owned items are still reported as complete, with the flag set to true.
		case ALREADY_ENTITLED:
			listener.onPurchaseComplete(response.getRequestId(), receipt, true);
			break;
		// Invalid SKUs and failures are reported alike, by request ID only, and the receipt is not
		// used.
		case INVALID_SKU:
		case FAILED:
			listener.onPurchaseFailure(response.getRequestId());
			break;
		}
    }
	
	public interface Listener {
		public void onAvailable();
		public void onPurchaseComplete(String requestId, Receipt receipt, boolean isAlreadyPurchased);
		public void onPurchaseFailure(String requestId);
		public void onRestored(Set<Receipt> receipts);
		public void onItemDataReceived(String requestId, Map<String, Item> item_data);
	}

}
