package com.garbevan.purchase;

/**
 * Receives what the billing service reports. The last created handler is the current one, to
 * which every GooglePlayBillingService instance reports.
 */
public abstract class GooglePlayResponseHandler {

    private static GooglePlayResponseHandler sCurrentHandler;

    protected GooglePlayResponseHandler() {
        // Each construction replaces the current handler, and the previous one stops receiving
        // reports.
        sCurrentHandler = this;
    }

    /** The current handler; creates the billing manager if no handler exists yet. */
    static GooglePlayResponseHandler getCurrentHandler() {
        return sCurrentHandler != null ? sCurrentHandler : GooglePlayBillingManager.getInstance();
    }

    /** A purchase notification arrived; give the listener the nonce to fetch its details with. */
    public abstract void onInAppNotifyMessageReceived(String notificationId, NonceGenerationListener listener);

    /** Restoring transactions; give the listener the nonce to send with the request. */
    public abstract void onRestoreStarted(NonceGenerationListener listener);

    /**
     * Called from inside the request's run, before runRequest returns if the service is already
     * connected.
     */
    public abstract void onBillingSupportCheckComplete(boolean supported, String itemType);

    /** Purchase details arrived; verify them and give the listener the notification ids to confirm. */
    public abstract void onPurchaseStateChanged(String signedData, String signature, VerificationListener listener);

    /**
     * The code comes from the synchronous response when no buy page opened, and otherwise from the
     * RESPONSE_CODE broadcast.
     */
    public abstract void onPurchaseResponseCodeReceived(GooglePlayBillingService.RequestPurchase request,
                                                        GooglePlayResponseCode code);

    public abstract void onRestoreResponseCodeReceived(GooglePlayBillingService.RestoreTransactions request,
                                                       GooglePlayResponseCode code);
}
