package com.garbevan.api.util;

/**
 * Receives the looked-up Twitter icon URL, or null when the lookup failed.
 */
public interface SocialServiceConnectorListener {
    /**
     * Check the URL for null before using it.
     */
    void onGetTwitterIconUrl(String url);
}
