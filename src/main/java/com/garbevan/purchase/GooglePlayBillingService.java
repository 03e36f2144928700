/*
 * Sends in-app billing requests to the market's billing service and routes its broadcast answers
 * back to the request that asked. Each request runs at once on the shared binder, or waits in a
 * static queue until binding completes, when runPendingRequests runs the queue in order. A request
 * whose send returns a request id is kept in a static map, so a later RESPONSE_CODE intent handled
 * by onStartCommand can find it and call responseCodeReceived. Notify and purchase-state
 * broadcasts go to the current GooglePlayResponseHandler, which calls back with a nonce or
 * verified ids; the follow-up request then stops the started instance by its start id.
 */
package com.garbevan.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Talks to the market's in-app billing service (API version 2). Requests wait until the market
 * service is bound; its answers arrive as broadcasts, which GooglePlayBillingReceiver passes on by
 * starting this service. Results go to the current GooglePlayResponseHandler; nonces and
 * signatures are checked by the server.
 */
public class GooglePlayBillingService extends Service {

    /**
     * Bind action and package; setPackage in bindToMarketBillingService limits the bind to the
     * market app.
     */
    private static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String MARKET_PACKAGE_NAME = "com.android.vending";

    /**
     * The three broadcast actions onStartCommand acts on; each arrives as the action of a start
     * intent.
     */
    private static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

    /**
     * Put into every request bundle by makeRequestBundle.
     */
    private static final int API_VERSION = 2;
    /**
     * Means "no response broadcast expected": runIfConnected stores only ids >= 0, and
     * onStartCommand uses it as the default request_id, which matches no stored entry.
     */
    private static final long INVALID_REQUEST_ID = -1;

    // Shared by all instances: the receiver starts other instances than the one setup() creates.
    private static IMarketBillingService sService;
    /**
     * Set once bindService succeeds and not cleared on disconnect, so bindToMarketBillingService
     * does not bind again.
     */
    private static boolean sBound;
    /**
     * FIFO of requests made while sService is null; filled by runRequest and drained only from
     * onServiceConnected.
     */
    private static final LinkedList<BillingRequest> sPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests waiting for their RESPONSE_CODE broadcast, keyed by request id; each entry is
     * removed when that broadcast arrives.
     */
    private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

    private static final ServiceConnection sConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            PNLog.i(LogFilter.STORE, "Market billing service connected.");
            // sService is set before the queue is drained, because runIfConnected returns false
            // while it is null.
            sService = IMarketBillingService.Stub.asInterface(service);
            runPendingRequests();
        }

        public void onServiceDisconnected(ComponentName name) {
            PNLog.w("Market billing service disconnected.");
            // From now on runIfConnected fails, and runRequest queues, since sBound is still true.
            sService = null;
        }
    };

    /** A request to the market billing service. */
    abstract class BillingRequest {

        /**
         * Start id of the onStartCommand call this request finishes; -1 for requests made by
         * direct calls, which must not stop the service.
         */
        private final int mStartId;

        BillingRequest(int startId) {
            mStartId = startId;
        }

        /** Runs now or once bound; false if the market billing service cannot be bound. */
        boolean runRequest() {
            // Queued only when not connected; the queue holds requests until onServiceConnected,
            // not a retry loop.
            if (runIfConnected()) {
                return true;
            }
            if (bindToMarketBillingService()) {
                sPendingRequests.add(this);
                return true;
            }
            return false;
        }

        boolean runIfConnected() {
            if (sService == null) {
                return false;
            }
            try {
                // A returned id >= 0 is stored before the instance is stopped, so the response
                // broadcast can still find it.
                long requestId = run(sService);
                if (requestId >= 0) {
                    sSentRequests.put(requestId, this);
                }
                if (mStartId >= 0) {
                    // Stops only after the request was sent, so a queued follow-up keeps its start
                    // alive until it runs.
                    stopSelf(mStartId);
                }
                return true;
            } catch (RemoteException e) {
                PNLog.e(e);
                // After a remote failure runRequest calls bindToMarketBillingService, which
                // returns true because sBound stays set, so the request is queued instead of
                // dropped.
                sService = null;
                return false;
            }
        }

        /** Sends the request; returns the id its response code will come with, or -1. */
        protected abstract long run(IMarketBillingService service) throws RemoteException;

        /**
         * No-op default: only RequestPurchase and RestoreTransactions override it, so response
         * codes of the other requests are logged but not forwarded.
         */
        protected void responseCodeReceived(GooglePlayResponseCode code) {
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", API_VERSION);
            request.putString("PACKAGE_NAME", getPackageName());
            return request;
        }

        protected long send(IMarketBillingService service, Bundle request) throws RemoteException {
            Bundle response = service.sendBillingRequest(request);
            PNLog.i(LogFilter.STORE, request.getString("BILLING_REQUEST") + " received "
                    + GooglePlayResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
            // A response without REQUEST_ID gives -1, so nothing is stored.
            return response.getLong("REQUEST_ID", INVALID_REQUEST_ID);
        }
    }

    class CheckBillingSupported extends BillingRequest {

        private final String mItemType;

        CheckBillingSupported(String itemType) {
            super(-1);
            mItemType = itemType;
        }

        @Override
        protected long run(IMarketBillingService service) throws RemoteException {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            request.putString("ITEM_TYPE", mItemType);
            Bundle response = service.sendBillingRequest(request);
            // Compares with ordinal, which matches the int code because GooglePlayResponseCode
            // lists the codes in value order.
            boolean supported = response.getInt("RESPONSE_CODE") == GooglePlayResponseCode.RESULT_OK.ordinal();
            PNLog.i(LogFilter.STORE, "Billing supported(" + mItemType + "): " + supported);
            // The answer is in the synchronous response, so the handler is called inside run and
            // -1 is returned; no broadcast is waited for.
            GooglePlayResponseHandler.getCurrentHandler().onBillingSupportCheckComplete(supported, mItemType);
            return INVALID_REQUEST_ID;
        }
    }

    class RequestPurchase extends BillingRequest {

        private final Activity mActivity;
        private final String mProductId;
        private final String mItemType;
        private final String mDeveloperPayload;

        RequestPurchase(Activity activity, String productId, String itemType, String developerPayload) {
            super(-1);
            mActivity = activity;
            mProductId = productId;
            mItemType = itemType;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected long run(IMarketBillingService service) throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", mProductId);
            request.putString("ITEM_TYPE", mItemType);
            if (mDeveloperPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
            }
            Bundle response = service.sendBillingRequest(request);
            // The PendingIntent opens the market's buy page; it has to be started from an
            // Activity.
            PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
            if (purchaseIntent == null) {
                // No buy page: the response code says why, and no broadcast will follow.
                responseCodeReceived(GooglePlayResponseCode.valueOf(
                        response.getInt("RESPONSE_CODE", GooglePlayResponseCode.RESULT_ERROR.ordinal())));
                return INVALID_REQUEST_ID;
            }
            try {
                // A failed start is only logged; the request id is still returned and stored.
                mActivity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                PNLog.e(e);
            }
            // Stored by runIfConnected, so the later RESPONSE_CODE reaches responseCodeReceived
            // below.
            return response.getLong("REQUEST_ID", INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(GooglePlayResponseCode code) {
            GooglePlayResponseHandler.getCurrentHandler().onPurchaseResponseCodeReceived(this, code);
        }
    }

    class GetPurchaseInformation extends BillingRequest {

        private final long mNonce;
        private final String[] mNotificationIds;

        /**
         * startId is that of the IN_APP_NOTIFY command, stopped once this request is sent.
         */
        GetPurchaseInformation(int startId, long nonce, String[] notificationIds) {
            super(startId);
            mNonce = nonce;
            mNotificationIds = notificationIds;
        }

        @Override
        protected long run(IMarketBillingService service) throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", mNonce);
            request.putStringArray("NOTIFY_IDS", mNotificationIds);
            return send(service, request);
        }
    }

    class ConfirmNotifications extends BillingRequest {

        private final String[] mNotificationIds;

        ConfirmNotifications(int startId, String[] notificationIds) {
            super(startId);
            mNotificationIds = notificationIds;
        }

        @Override
        protected long run(IMarketBillingService service) throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", mNotificationIds);
            return send(service, request);
        }
    }

    class RestoreTransactions extends BillingRequest {

        private final long mNonce;

        RestoreTransactions(long nonce) {
            super(-1);
            mNonce = nonce;
        }

        @Override
        protected long run(IMarketBillingService service) throws RemoteException {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", mNonce);
            return send(service, request);
        }

        @Override
        protected void responseCodeReceived(GooglePlayResponseCode code) {
            GooglePlayResponseHandler.getCurrentHandler().onRestoreResponseCodeReceived(this, code);
        }
    }

    public GooglePlayBillingService() {
    }

    /** Gives an instance that the system did not start a context to work in. */
    public void setContext(Context context) {
        // Instances made with new have no base context; without this, getPackageName and
        // bindService in the requests have no context to use.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No client binds to this service; it is used through start intents and direct method
        // calls.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // No intent means no action to handle.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        GooglePlayResponseHandler handler = GooglePlayResponseHandler.getCurrentHandler();
        if (ACTION_IN_APP_NOTIFY.equals(action)) {
            final String notificationId = intent.getStringExtra("notification_id");
            PNLog.i(LogFilter.STORE, "IN_APP_NOTIFY(" + notificationId + ")");
            // The handler decides the nonce and may call back later; startId is captured so the
            // follow-up request stops this start.
            handler.onInAppNotifyMessageReceived(notificationId, new NonceGenerationListener() {
                public void onNonceGenerated(long nonce) {
                    new GetPurchaseInformation(startId, nonce, new String[] { notificationId }).runRequest();
                }
            });
        } else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            handler.onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"), new VerificationListener() {
                        public void onVerificationComplete(List<String> notificationIds) {
                            // Only ids the handler reports as verified are confirmed; an empty
                            // list sends no request.
                            if (!notificationIds.isEmpty()) {
                                new ConfirmNotifications(startId, notificationIds.toArray(new String[0])).runRequest();
                            }
                        }
                    });
        } else if (ACTION_RESPONSE_CODE.equals(action)) {
            // E.g. request_id 42 stored by RequestPurchase calls onPurchaseResponseCodeReceived;
            // an id not in the map, such as one from another process run, is ignored.
            long requestId = intent.getLongExtra("request_id", INVALID_REQUEST_ID);
            // A missing or unknown response_code becomes RESULT_ERROR through valueOf.
            GooglePlayResponseCode code = GooglePlayResponseCode.valueOf(
                    intent.getIntExtra("response_code", GooglePlayResponseCode.RESULT_ERROR.ordinal()));
            PNLog.i(LogFilter.STORE, "RESPONSE_CODE(" + requestId + "): " + code);
            BillingRequest request = sSentRequests.remove(requestId);
            if (request != null) {
                request.responseCodeReceived(code);
            }
            // No follow-up request comes from this broadcast, so the start is stopped here.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Asks the market; the answer goes to onBillingSupportCheckComplete. False if it cannot be asked. */
    public boolean checkBillingSupported(String itemType) {
        // True also when the request was only queued while binding.
        return new CheckBillingSupported(itemType).runRequest();
    }

    /** Opens the market's buy page for the product from the activity. */
    public void requestPurchase(Activity activity, String productId, String itemType, String developerPayload) {
        new RequestPurchase(activity, productId, itemType, developerPayload).runRequest();
    }

    /** Asks the market to send all the user's purchases again, with the handler's nonce. */
    public void restoreTransactions() {
        // The request is created only when the handler supplies the nonce, possibly later.
        GooglePlayResponseHandler.getCurrentHandler().onRestoreStarted(new NonceGenerationListener() {
            public void onNonceGenerated(long nonce) {
                new RestoreTransactions(nonce).runRequest();
            }
        });
    }

    /** Fetches the details of a notification the server has not finished. */
    public void finalizeIncompleteTransaction(String notificationId, long nonce) {
        // -1 because no start command belongs to this request.
        new GetPurchaseInformation(-1, nonce, new String[] { notificationId }).runRequest();
    }

    /** Tells the market that the notification was handled, so it is not sent again. */
    public void confirmNotification(String notificationId) {
        new ConfirmNotifications(-1, new String[] { notificationId }).runRequest();
    }

    private boolean bindToMarketBillingService() {
        // Binding again while already bound is avoided.
        if (sBound) {
            // Connected, or waiting for the (re)connection.
            return true;
        }
        Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage(MARKET_PACKAGE_NAME);
        try {
            // The application context keeps the binding when a started instance stops.
            sBound = getPackageManager().resolveService(intent, 0) != null
                    && getApplicationContext().bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            PNLog.e(e);
        }
        if (!sBound) {
            PNLog.w("Market billing service is not available.");
        }
        return sBound;
    }

    /**
     * Static because it is called from the static connection, outside any instance.
     */
    private static void runPendingRequests() {
        BillingRequest request;
        // peek, then remove only on success: a request whose send fails stays at the head for the
        // next connection, keeping the order.
        while ((request = sPendingRequests.peek()) != null && request.runIfConnected()) {
            sPendingRequests.remove();
        }
    }
}
