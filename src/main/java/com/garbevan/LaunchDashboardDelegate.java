package com.garbevan;

/**
 * Implemented by the activity that opens the dashboard; Garbevan hands it the URL to show.
 */
public interface LaunchDashboardDelegate {
    /**
     * Receives the dashboard URL; the implementing activity decides how to show it.
     */
    void launchDashboardDelegate(String url);
}
