/*
 * Stand-in for Amazon's In-App Purchasing SDK v1 (com.amazon.inapp.purchasing): PurchasingManager,
 * the entry point that sends requests to the Amazon Appstore. No Appstore is here, so by default it
 * answers as a store where nothing can be paid: sandbox mode, no signed-in user, every SKU
 * unavailable, purchases failed, no receipts. Like the SDK it answers asynchronously on the main
 * thread to the registered observer. Only a test may set another Store to answer otherwise.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    /** Answers the requests; the default one as a store where nothing can be paid. */
    public static class Store {
        public boolean isSandboxMode() {
            return true;
        }

        public GetUserIdResponse getUserId(String requestId) {
            return new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.FAILED, null);
        }

        public ItemDataResponse getItemData(String requestId, Set<String> skus) {
            return new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                    new HashSet<String>(skus), new HashMap<String, Item>());
        }

        public PurchaseResponse purchase(String requestId, String sku) {
            return new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }

        public PurchaseUpdatesResponse getPurchaseUpdates(String requestId, Offset offset) {
            return new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                    Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false);
        }
    }

    /** Test hook: the store answering the requests. Main code never sets it. */
    public static Store store = new Store();

    private static PurchasingObserver sObserver;

    private PurchasingManager() {
    }

    /** Sets the observer that receives all answers; it is then told whether the SDK runs in sandbox mode. */
    public static void registerObserver(final PurchasingObserver observer) {
        sObserver = observer;
        post(new Runnable() {
            public void run() {
                observer.onSdkAvailable(store.isSandboxMode());
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        post(new Runnable() {
            public void run() {
                if (sObserver != null) {
                    sObserver.onGetUserIdResponse(store.getUserId(requestId));
                }
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(final Set<String> skus) {
        final String requestId = newRequestId();
        post(new Runnable() {
            public void run() {
                if (sObserver != null) {
                    sObserver.onItemDataResponse(store.getItemData(requestId, skus));
                }
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = newRequestId();
        post(new Runnable() {
            public void run() {
                if (sObserver != null) {
                    sObserver.onPurchaseResponse(store.purchase(requestId, sku));
                }
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = newRequestId();
        post(new Runnable() {
            public void run() {
                if (sObserver != null) {
                    sObserver.onPurchaseUpdatesResponse(store.getPurchaseUpdates(requestId, offset));
                }
            }
        });
        return requestId;
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
