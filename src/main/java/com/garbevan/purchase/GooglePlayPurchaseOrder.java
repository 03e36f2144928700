package com.garbevan.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the "orders" array of the market's signed purchase data.
 */
public class GooglePlayPurchaseOrder {

    private final String mNotificationId;
    private final String mProductId;
    private final String mDeveloperPayload;

    public GooglePlayPurchaseOrder(JSONObject order) throws JSONException {
        // Restored orders carry no notification id; the payload is only there if one was sent.
        mNotificationId = order.optString("notificationId", null);
        // productId is required; if it is missing, JSONException is thrown and no order is built.
        mProductId = order.getString("productId");
        mDeveloperPayload = order.optString("developerPayload", null);
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
