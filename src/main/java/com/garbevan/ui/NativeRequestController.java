package com.garbevan.ui;

import android.content.Intent;

/**
 * Lets native controllers act on the activity that hosts the dashboard.
 */
public interface NativeRequestController {
    /**
     * Starts an activity; its result is handed back to the given request.
     */
    void startActivityForResult(Intent intent, NativeRequest callbackRequest);

    /**
     * Closes the dashboard.
     */
    void dismissDashboard();
}
