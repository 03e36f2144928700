package com.garbevan.ui.controller;

import android.webkit.WebView;

import com.garbevan.ui.DashboardDriver;

import org.json.JSONObject;

/**
 * Sends a native request as the dashboard's page does (a garbevan:// URL loaded in its web view)
 * and reads the answer given to the page's callback.
 */
public class PageRequests {

    /** The URL ends with its guid. */
    public static JSONObject request(WebView page, String url) throws Exception {
        // The guid is everything after "guid=", so it must come last and be numeric. "...&guid=12"
        // gives 12, and anything else makes parseInt throw.
        return DashboardDriver.ask(page, url, Integer.parseInt(url.substring(url.indexOf("guid=") + 5)));
    }
}
