/*
 * Stand-in for Amazon's In-App Purchasing SDK v1 (com.amazon.inapp.purchasing):
 * the observer interface the purchasing manager answers to.
 */
package com.amazon.inapp.purchasing;

/** Receives the answers of PurchasingManager, on the main thread. */
public interface PurchasingObserver {
    void onSdkAvailable(boolean isSandboxMode);

    void onGetUserIdResponse(GetUserIdResponse response);

    void onItemDataResponse(ItemDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
