package com.garbevan.purchase;

import java.util.List;

/**
 * Receives the notification ids whose purchases have been verified and may be confirmed.
 */
public interface VerificationListener {
    /**
     * Only the ids given here are confirmed; an empty list confirms nothing.
     */
    void onVerificationComplete(List<String> notificationIds);
}
