package com.garbevan.ui.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garbevan.GarbevanServerRule;

import org.json.JSONObject;

/**
 * Sends a native request as the dashboard's page does (a garbevan:// URL loaded in its web view)
 * and reads the answer given to the page's callback.
 */
public class PageRequests {

    public static JSONObject request(WebView page, String url) throws Exception {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        String guid = url.substring(url.indexOf("guid=") + 5);
        String callback = "javascript:GarbevanConnect._postMessage(" + guid + ",$.parseJSON(\"";
        GarbevanServerRule.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith(callback));
        String answer = shadowOf(page).getLastLoadedUrl().substring(callback.length());
        answer = answer.substring(0, answer.length() - "\"))".length());
        assertTrue(answer, answer.contains("\\\""));
        return new JSONObject(answer.replace("\\\"", "\"").replace("\\\\", "\\"));
    }

    /** The web view in a view tree (the dashboard's page). */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
