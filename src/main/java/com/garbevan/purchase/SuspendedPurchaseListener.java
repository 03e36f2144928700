package com.garbevan.purchase;

/**
 * Told when a purchase finishes that no running purchase() call waits for (e.g. one completed
 * after the app was restarted).
 */
public interface SuspendedPurchaseListener {
    /**
     * Gets only the product id, because no purchase() caller is waiting for the result.
     */
    void onSuspendedPurchaseFinished(String productId);
}
