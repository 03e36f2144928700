package com.garbevan.api.manager;

/**
 * Called when a report has been sent.
 */
public interface ReportManagerListener extends ManagerListener {
    /**
     * Success of the send; failures use the inherited callbacks.
     */
    void onSuccess();
}
