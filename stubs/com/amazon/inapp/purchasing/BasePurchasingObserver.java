/*
 * Stand-in for Amazon's In-App Purchasing SDK v1 (com.amazon.inapp.purchasing):
 * the base class apps extend for their observer.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }
}
