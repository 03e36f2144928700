package com.garbevan.ui.parts;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Page events of the DashboardView's WebView, forwarded to every registered listener.
 */
public interface DashboardViewListener {
    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    /**
     * Only informs; DashboardView decides the loading itself.
     */
    void shouldOverrideUrlLoading(WebView view, String url);
}
