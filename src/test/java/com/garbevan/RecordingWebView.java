package com.garbevan;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView that keeps every URL it is told to load, in order: the dashboard's answers to the
 * page come as "javascript:" URLs.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Static, so it outlives one test. Copy-on-write lets a test read it while loads are still
     * added.
     */
    public static final List<String> LOADED = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The shadow's own loadUrl runs first, so its recorded state stays as it would be.
        super.loadUrl(url);
        LOADED.add(url);
    }
}
