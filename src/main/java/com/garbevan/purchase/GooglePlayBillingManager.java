/*
 * Runs in-app purchases as a single shared instance, pairing a Google Play billing service with
 * the game server's purchase API. purchase() first asks the server for unfinished orders, then
 * either finalizes one and fails, or stores the caller's listener and a random purchase id and
 * asks the billing service to buy. Billing callbacks come back through the overridden handler
 * methods: a notify message is registered with the server to get a nonce, and a purchase state
 * change sends the signed data to the server, which updates item ownership and names the verified
 * notifications. Those orders are then matched by developer payload to the waiting listener or
 * passed to the suspended-purchase listener. setup() must run first, since the billing service and
 * the support flag it leads to gate every other call.
 */
package com.garbevan.purchase;

import android.app.Activity;
import android.content.Context;

import com.garbevan.ItemOwnership;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.tasks.AbstractHttpTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingManager extends GooglePlayResponseHandler {

    // Paths of the game's server API, under InternalSettings.mEndpointBase as every API task's.
    private static final String REGISTER_NOTIFICATION_ID_COMMAND_URL = "/purchase/start";
    private static final String REGISTER_TRANSACTION_COMMAND_URL = "/purchase/register";
    private static final String FETCH_UNFINISHED_ORDERS_COMMAND_URL = "/purchase/unfinished_orders";

    /**
     * Created in setup(); every method that uses it assumes setup() has already run.
     */
    private GooglePlayBillingService billingService;
    /**
     * Stays false until onBillingSupportCheckComplete reports support, so purchases fail and
     * restores are skipped until that callback arrives.
     */
    private boolean isBillingSupported;

    /**
     * Non-null exactly while a purchase started by purchase() awaits its outcome; each path that
     * reports success or failure to it also clears it.
     */
    private Garbevan.PurchaseListener purchaseListener;

    /**
     * Sent to the billing service as the developer payload, so orders whose parsed payload equals
     * it are recognized as the purchase now running.
     */
    private long currentPurchaseId;

    /**
     * Receives orders that do not belong to the running purchase, such as restored ones or ones
     * finished after the app restarted.
     */
    private SuspendedPurchaseListener suspendedPurchaseListener;

    /**
     * Gets the raw server response body that HttpRequestTask hands over in onPostHttpExecute.
     */
    private interface HttpResponseListener {
        void onResponseReceived(String response);
    }

    private interface RegisterNotificationIdListener {
        void onRegistrationComplete(long nonce);

        void onFailure(String reason);
    }

    private interface RegisterTransactionsListener {
        void onRegistrationComplete(List<String> notifications, List<String> previousNotifications);

        void onFailure(String reason);
    }

    private interface FetchIncompleteTransactionsListener {
        void onFetched(JSONArray orders);

        void onFailure(String reason);
    }

    private static GooglePlayBillingManager instance = new GooglePlayBillingManager();

    public static GooglePlayBillingManager getInstance() {
        return instance;
    }

    private GooglePlayBillingManager() {
    }

    /**
     * Replaces any earlier billing service. A false result only means the support check could not
     * be sent; the real answer arrives later in onBillingSupportCheckComplete.
     */
    public void setup(Context context, SuspendedPurchaseListener suspendedPurchaseListener) {
        this.suspendedPurchaseListener = suspendedPurchaseListener;

        this.billingService = new GooglePlayBillingService();
        this.billingService.setContext(context);
        if (!this.billingService.checkBillingSupported("inapp")) {
            PNLog.w("Cannot check billing support.");
        }
    }

    public synchronized void purchase(final Activity activity, final String sku, final Garbevan.PurchaseListener listener) {
        if (this.isBillingSupported) {
            // A second call while one purchase is pending fails at once instead of replacing the
            // stored listener.
            if (purchaseListener == null) {
                fetchIncompleteTransactions(new FetchIncompleteTransactionsListener() {
                    public void onFetched(JSONArray orders) {
                        // Any unfinished order on the server blocks a new purchase; the first one
                        // is handed to the billing service to finish, and the caller must retry.
                        if (orders.length() > 0) {
                            finalizeIncompleteTransactions(orders);
                            listener.onFailure("There are incomplete transactions.");
                        } else {
                            purchaseListener = listener;

                            // Stored before requestPurchase so that state-change callbacks can
                            // compare payloads against it.
                            currentPurchaseId = new Random().nextLong();
                            billingService.requestPurchase(activity, sku, "inapp", String.valueOf(currentPurchaseId));
                        }
                    }

                    public void onFailure(String reason) {
                        listener.onFailure("Failed to fetch incomplete transactions.");
                    }

                });
            } else {
                listener.onFailure("Previous purchase is running.");
            }
        } else {
            listener.onFailure("Billing service is not supported.");
        }
    }

    /**
     * Restored orders come back through onPurchaseStateChanged and reach the suspended-purchase
     * listener, because their payloads do not match currentPurchaseId.
     */
    public synchronized void restore() {
        if (this.isBillingSupported) {
            billingService.restoreTransactions();
        }
    }

    /**
     * When billing is unsupported nothing is sent and the listener is never called.
     */
    private void fetchIncompleteTransactions(final FetchIncompleteTransactionsListener listener) {
        if (this.isBillingSupported) {
            HttpRequestTask httpRequestTask = new HttpRequestTask(FETCH_UNFINISHED_ORDERS_COMMAND_URL, new HttpResponseListener() {
                public void onResponseReceived(String response) {
                    PNLog.i(LogFilter.STORE, "Response(purchase/unfinished_orders) : " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        // A missing status gives null and is treated as a failure rather than an
                        // error.
                        String status = json.optString("status", null);

                        if (status != null && status.equals("ok")) {
                            // A missing "orders" array throws JSONException and ends in the catch
                            // below.
                            listener.onFetched(json.getJSONArray("orders"));
                        } else {
                            listener.onFailure("Failed to purchase/unfinished_orders");
                        }
                    } catch (JSONException e) {
                        listener.onFailure("Invalid JSON is found.");
                    }
                }
            });

            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

            PNLog.i(LogFilter.STORE, "Request(purchase/unfinished_orders) : { " +
                    "session:<hidden>" +
                    " }");

            httpRequestTask.execute(params);
        }
    }

    /**
     * Only the order at index 0 is handed over per call; an empty array does nothing.
     */
    private void finalizeIncompleteTransactions(JSONArray orders) {
        if (orders.length() > 0) {
            try {
                JSONObject order = orders.getJSONObject(0);
                billingService.finalizeIncompleteTransaction(
                        order.optString("notification"),
                        order.optLong("nonce"));
            } catch (JSONException e) {
                // Invalid JSON is found.
                PNLog.w("Invalid JSON is found.");
            }
        }
    }

    /**
     * Callable from outside; fetch failures are only logged, and an empty list finalizes nothing.
     */
    public void finalizeIncompleteTransactions() {
        if (this.isBillingSupported) {
            fetchIncompleteTransactions(new FetchIncompleteTransactionsListener() {
                public void onFetched(JSONArray orders) {
                    finalizeIncompleteTransactions(orders);
                }

                public void onFailure(String reason) {
                    PNLog.w(reason);
                }
            });
        }
    }

    /**
     * Asks the server to record a notification id and return a nonce for the billing service's
     * next request.
     */
    private void registerNotificationId(String notificationId, final RegisterNotificationIdListener listener) {
        HttpRequestTask httpRequestTask = new HttpRequestTask(REGISTER_NOTIFICATION_ID_COMMAND_URL, new HttpResponseListener() {
            public void onResponseReceived(String response) {
                PNLog.i(LogFilter.STORE, "Response(purchase/start) : " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("status", null);

                    if (status != null && status.equals("ok")) {
                        listener.onRegistrationComplete(json.optLong("nonce"));
                    } else {
                        // The server's error code, such as "already_exists", becomes the reason,
                        // or "unknown" when none is given.
                        listener.onFailure(json.optString("code", null) == null ? "unknown" : json.optString("code", null));
                    }
                } catch (JSONException e) {
                    listener.onFailure(e.getMessage());
                }
            }
        });

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("notification", notificationId));

        PNLog.i(LogFilter.STORE, "Request(purchase/start) : { " +
                "session:<hidden>" +
                ", notification:" + notificationId + " }");

        httpRequestTask.execute(params);
    }

    /**
     * Sends the signed purchase data and its signature for server-side verification; the response
     * lists new notifications, already-handled ones, and updated item ownerships.
     */
    private void registerTransactions(String signedData, String signature,
                                      final RegisterTransactionsListener listener) {
        HttpRequestTask httpRequestTask = new HttpRequestTask(REGISTER_TRANSACTION_COMMAND_URL, new HttpResponseListener() {
            public void onResponseReceived(String response) {
                PNLog.i(LogFilter.STORE, "Response(purchase/register) : " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("status", null);

                    if (status != null && status.equals("ok")) {
                        // Notifications the server had already processed; they count as verified
                        // but must not fire purchase listeners again.
                        JSONArray jsonArray = json.getJSONArray("ignored_notifications");
                        List<String> oldNotificationIds = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            oldNotificationIds.add(jsonArray.getString(i));
                        }

                        jsonArray = json.getJSONArray("notifications");
                        List<String> notificationIds = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            notificationIds.add(jsonArray.getString(i));
                        }
                        // For example, notifications [a, b] with ignored [b] leave [a] as new and
                        // [b] as previous.
                        notificationIds.removeAll(oldNotificationIds);

                        // Local ownership is updated before the listener runs, so listeners see
                        // the new item state.
                        jsonArray = json.getJSONArray("ownerships");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ItemHistory.getInstance().updateOwnership(new ItemOwnership(jsonArray.getJSONObject(i)));
                        }

                        listener.onRegistrationComplete(notificationIds, oldNotificationIds);
                    } else {
                        listener.onFailure("Failed to purchase/register.");
                    }
                } catch (JSONException e) {
                    listener.onFailure(e.getMessage());
                }
            }
        });

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("signed_data", signedData));
        params.add(new BasicNameValuePair("signature", signature));

        PNLog.i(LogFilter.STORE, "Request(purchase/register) : { " +
                "session:<hidden>" +
                ", signed_data:" + signedData +
                ", signature:" + signature + "}");

        httpRequestTask.execute(params);
    }

    /**
     * Posts the parameters to the server API path and passes the response body through unchanged
     * to its listener.
     */
    private class HttpRequestTask extends AbstractHttpTask<Void, String> {

        private HttpResponseListener listener;

        public HttpRequestTask(String url, HttpResponseListener listener) {
            super(GarbevanController.getInstance().getHttpService(), InternalSettings.mEndpointBase + url, false);

            this.listener = listener;
        }

        @Override
        protected String doInBackground(String data) throws Exception {
            return data;
        }

        @Override
        protected void onPostHttpExecute(String result) {
            this.listener.onResponseReceived(result);
        }
    }

    /**
     * Maps each order in the signed data by notification id; a later duplicate id replaces the
     * earlier one. On bad JSON the orders parsed so far are returned, possibly none.
     */
    private Map<String, GooglePlayPurchaseOrder> extractPurchaseOrders(String signedData) {
        Map<String, GooglePlayPurchaseOrder> purchaseOrders = new HashMap<String, GooglePlayPurchaseOrder>();
        JSONObject json;
        try {
            json = new JSONObject(signedData);
            JSONArray orders = json.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                GooglePlayPurchaseOrder order = new GooglePlayPurchaseOrder(orders.getJSONObject(i));
                purchaseOrders.put(order.getNotificationId(), order);
            }
        } catch (JSONException e) {
            // Invalid signedData is found.
            PNLog.w("Invalid signedData is found.");
        }
        return purchaseOrders;
    }

    @Override
    public void onInAppNotifyMessageReceived(final String notificationId, final NonceGenerationListener listener) {
        registerNotificationId(notificationId, new RegisterNotificationIdListener() {
            public void onRegistrationComplete(long nonce) {
                PNLog.i(LogFilter.STORE, "onRegistrationComplete(Nonce:" + nonce + ")");
                listener.onNonceGenerated(nonce);
            }

            public void onFailure(String reason) {
                // "already_exists" needs no further action, while "already_finished" confirms the
                // notification with the billing service because the server has completed it.
                if (reason.equals("already_exists")) {
                    PNLog.i(LogFilter.STORE, "Notification ID is already exists. (ID:" + notificationId + ")");
                } else if (reason.equals("already_finished")) {
                    PNLog.i(LogFilter.STORE, "Notification ID is already finished. (ID:" + notificationId + ")");
                    billingService.confirmNotification(notificationId);
                } else {
                    // Failed to register notificationId.
                    PNLog.w("Failed to register notificationId: " + reason);
                }
            }
        });
    }

    @Override
    public void onRestoreStarted(NonceGenerationListener listener) {
        // Restores always use the same fixed nonce.
        listener.onNonceGenerated(7777);
    }

    @Override
    public void onBillingSupportCheckComplete(boolean supported, String itemType) {
        // The item type argument is ignored; one flag covers every type.
        this.isBillingSupported = supported;
    }

    @Override
    public void onPurchaseStateChanged(String signedData, String signature,
                                       final VerificationListener listener) {
        // Parsed before the request so both callbacks can look orders up by notification id.
        final Map<String, GooglePlayPurchaseOrder> orders = extractPurchaseOrders(signedData);

        registerTransactions(signedData, signature, new RegisterTransactionsListener() {
            public void onRegistrationComplete(List<String> notificationIds, List<String> oldNotificationIds) {
                // New and previous notifications are both reported as verified so the billing
                // service can act on all of them.
                List<String> completedNotificationIds = new ArrayList<String>(notificationIds);
                completedNotificationIds.addAll(oldNotificationIds);
                listener.onVerificationComplete(completedNotificationIds);

                // Only newly registered notifications fire purchase listeners, so a redelivered
                // order is not reported twice.
                for (String notificationId : notificationIds) {
                    GooglePlayPurchaseOrder order = orders.get(notificationId);
                    String developerPayload = (order.getDeveloperPayload() != null && order.getDeveloperPayload().length() > 0) ?
                            order.getDeveloperPayload() : null;

                    // An empty or missing payload becomes 0, and the null check below stops it
                    // from matching currentPurchaseId.
                    long purchaseId = (developerPayload != null ? Long.parseLong(developerPayload) : 0);
                    if ((purchaseListener != null &&
                            developerPayload != null) && (purchaseId == currentPurchaseId)) {
                        purchaseListener.onSuccess();
                        purchaseListener = null;
                    } else {
                        // Orders that do not match the running purchase, or that arrive when none
                        // is pending, go to the suspended-purchase listener if one was given.
                        if (suspendedPurchaseListener != null) {
                            suspendedPurchaseListener.onSuspendedPurchaseFinished(order.getProductId());
                        }
                    }
                }
            }

            public void onFailure(String reason) {
                PNLog.e("Failed to register transactions: " + reason);
                // The failure is reported to the waiting listener only if one of these orders
                // carries its purchase id; failures for other orders are only logged.
                boolean isCurrentPurchaseIdFound = false;
                for (GooglePlayPurchaseOrder order : orders.values()) {
                    String developerPayload = (order.getDeveloperPayload() != null && order.getDeveloperPayload().length() > 0) ?
                            order.getDeveloperPayload() : null;
                    if (developerPayload != null && Long.parseLong(developerPayload) == currentPurchaseId) {
                        isCurrentPurchaseIdFound = true;
                        break;
                    }
                }
                if (purchaseListener != null && isCurrentPurchaseIdFound) {
                    purchaseListener.onFailure(reason);
                    purchaseListener = null;
                }
            }
        });
    }

    @Override
    public synchronized void onPurchaseResponseCodeReceived(
            GooglePlayBillingService.RequestPurchase request, GooglePlayResponseCode code) {
        // Any result code other than RESULT_OK ends the running purchase; success waits for
        // onPurchaseStateChanged to report it.
        if ((code != GooglePlayResponseCode.RESULT_OK) && purchaseListener != null) {
            purchaseListener.onFailure("Failed to purchase: " + code);
            purchaseListener = null;
        }
    }

    @Override
    public void onRestoreResponseCodeReceived(GooglePlayBillingService.RestoreTransactions request, GooglePlayResponseCode code) {
    }
}
