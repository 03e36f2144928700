/*
 * Stand-in for the market app's in-app billing service (Google Play, API version 2): the service
 * behind IMarketBillingService that apps bind to with MarketBillingService.BIND. Like the market it
 * answers each request bundle at once and tells the rest to the app in broadcasts (IN_APP_NOTIFY,
 * PURCHASE_STATE_CHANGED, RESPONSE_CODE), the purchase details signed with the market's key
 * (SHA1withRSA, Base64), which the game's server checks. By default the buyer leaves the buy page
 * without paying (RESULT_USER_CANCELED), so nothing is bought; only a test's own call
 * (setBuyerPays, finishPurchaseLater) makes it report a purchase. RESTORE_TRANSACTIONS sends the
 * purchases recorded for the package again, without notification ids, as the market does. Nothing
 * here binds it: a test installs it where the system would find it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final Context mContext;
    private final KeyPair mKeys;
    private boolean mBuyerPays;
    private long mLastRequestId;
    private int mLastOrder;
    /** Notification id to its order, as the signed data lists it. */
    private final Map<String, JSONObject> mOrders = new LinkedHashMap<String, JSONObject>();
    private final Set<String> mConfirmed = new HashSet<String>();

    /** @param context sends the broadcasts to the app */
    public MarketBillingServiceStandIn(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    /** The key that the market's signatures verify with (the game's server knows it). */
    public PublicKey getPublicKey() {
        return mKeys.getPublic();
    }

    /** Test hook: whether the buyer pays on the buy page of the next purchase requests. */
    public synchronized void setBuyerPays(boolean pays) {
        mBuyerPays = pays;
    }

    /**
     * Test hook: a purchase of the product made outside a running purchase (e.g. charged after
     * the app was closed) finishes now, and the market notifies the app.
     */
    public synchronized void finishPurchaseLater(String packageName, String productId) throws JSONException {
        notifyApp(packageName, newOrder(packageName, productId, null));
    }

    /** Whether every purchase notification has been confirmed by the app. */
    public synchronized boolean allNotificationsConfirmed() {
        return mConfirmed.containsAll(mOrders.keySet());
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        if (request.getInt("API_VERSION") != 2 || method == null || packageName == null) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        long requestId = ++mLastRequestId;
        try {
            switch (method) {
            case "CHECK_BILLING_SUPPORTED":
                response.putInt("RESPONSE_CODE", "inapp".equals(request.getString("ITEM_TYPE")) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
                return response;
            case "REQUEST_PURCHASE":
                // The buy page opens; what the buyer does there comes back as broadcasts.
                Intent buyPage = new Intent("com.android.vending.billing.BUY").setPackage(PACKAGE);
                response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
                // Here the outcome is broadcast at once, before the app has started
                // PURCHASE_INTENT. The market reports it only after the buyer acts on the buy
                // page.
                if (mBuyerPays) {
                    JSONObject order = newOrder(packageName, request.getString("ITEM_ID"), request.getString("DEVELOPER_PAYLOAD"));
                    sendResponseCode(packageName, requestId, RESULT_OK);
                    notifyApp(packageName, order);
                } else {
                    sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
                }
                break;
            case "GET_PURCHASE_INFORMATION":
                JSONArray orders = new JSONArray();
                for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
                    if (mOrders.containsKey(notificationId)) {
                        orders.put(mOrders.get(notificationId));
                    }
                }
                JSONObject signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders);
                sendPurchaseStateChanged(packageName, signedData.toString());
                sendResponseCode(packageName, requestId, RESULT_OK);
                break;
            case "RESTORE_TRANSACTIONS":
                JSONArray restored = new JSONArray();
                for (JSONObject order : mOrders.values()) {
                    if (packageName.equals(order.optString("packageName"))) {
                        JSONObject copy = new JSONObject(order.toString());
                        copy.remove("notificationId");
                        restored.put(copy);
                    }
                }
                sendPurchaseStateChanged(packageName, new JSONObject().put("nonce", request.getLong("NONCE"))
                        .put("orders", restored).toString());
                sendResponseCode(packageName, requestId, RESULT_OK);
                break;
            // Ids are only recorded here. The market keeps resending IN_APP_NOTIFY for unconfirmed
            // ones, which never happens here.
            case "CONFIRM_NOTIFICATIONS":
                for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
                    mConfirmed.add(notificationId);
                }
                sendResponseCode(packageName, requestId, RESULT_OK);
                break;
            default:
                response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return response;
            }
        } catch (JSONException | GeneralSecurityException e) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putLong("REQUEST_ID", requestId);
        return response;
    }

    private JSONObject newOrder(String packageName, String productId, String developerPayload) throws JSONException {
        String notificationId = "notification-" + (++mLastOrder);
        // Every order here has purchaseState 0 (purchased). The market also reports 1 (canceled)
        // and 2 (refunded).
        JSONObject order = new JSONObject().put("notificationId", notificationId)
                .put("orderId", "order-" + mLastOrder).put("packageName", packageName)
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0);
        if (developerPayload != null) {
            order.put("developerPayload", developerPayload);
        }
        mOrders.put(notificationId, order);
        return order;
    }

    private void notifyApp(String packageName, JSONObject order) {
        mContext.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                .putExtra("notification_id", order.optString("notificationId")));
    }

    private void sendPurchaseStateChanged(String packageName, String signedData) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mKeys.getPrivate());
        signature.update(signedData.getBytes(StandardCharsets.UTF_8));
        mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                .putExtra("inapp_signed_data", signedData)
                .putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
    }

    private void sendResponseCode(String packageName, long requestId, int code) {
        mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", code));
    }
}
