/*
 * Stand-in for Amazon's In-App Purchasing SDK v1 (com.amazon.inapp.purchasing):
 * a purchased item.
 */
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String mSku;
    private final Item.ItemType mItemType;
    private final String mPurchaseToken;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
