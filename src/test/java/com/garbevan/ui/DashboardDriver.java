package com.garbevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does for the tests what Android and the page's script would do: builds the activities that the
 * program starts, hands the update activity's result back to the dashboard, and hands garbevan://
 * URLs to the dashboard's WebViewClient as a page does, reading the answer from the JavaScript
 * that the SDK loads into the WebView.
 */
public class DashboardDriver {

    /** The guid of the last request(); above the fixed guids that tests give. */
    private static int sGuid = 1000;

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for at most a few seconds. */
    static void waitFor(Condition condition) {
        // Waits 8 s at most. A condition that still fails then fails the test with "timed out".
        long end = System.currentTimeMillis() + 8000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main thread. The sleep gives background threads time
            // to finish theirs.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.holds());
    }

    static MainActivity startMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Drops what startup started, so startedDashboard sees only what a test causes.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The dashboard intent that the activity started last. */
    static Intent startedDashboard(Activity from) {
        // Each call takes the next started activity off the queue. A second call finds the one
        // after.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Creates the dashboard from its intent. When it first opens the update screen (the theme is
     * not extracted yet, or the server has a newer one), that screen is run to its end and its
     * result is handed back.
     */
    static ActivityController<DashboardActivity> open(Intent intent) {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        DashboardActivity dashboard = controller.get();
        // An update screen is started while the dashboard is set up, or not at all.
        Intent update = shadowOf(dashboard).getNextStartedActivity();
        if (update != null) {
            assertEquals(UpdateDashboardActivity.class.getName(), update.getComponent().getClassName());
            final UpdateDashboardActivity updater = runUpdate(update);
            // The update screen's result code and data reach the dashboard as Android would
            // deliver them. Idling then runs what the dashboard posts in response.
            shadowOf(dashboard).receiveResult(update, shadowOf(updater).getResultCode(), shadowOf(updater).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        return controller;
    }

    static UpdateDashboardActivity runUpdate(Intent update) {
        final UpdateDashboardActivity updater = Robolectric.buildActivity(UpdateDashboardActivity.class, update).setup().get();
        waitFor(new Condition() {
            public boolean holds() {
                return updater.isFinishing();
            }
        });
        return updater;
    }

    public static WebView webViewOf(Activity dashboard) {
        return find(dashboard.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Searches depth first and returns the first match, or null when none is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Hands the URL to the dashboard's WebViewClient, as a page's navigation would. A page stays
     * where it is when a javascript: URL runs, so the WebView's URL is set back to the page's.
     */
    public static boolean send(WebView webView, String url) {
        String page = webView.getUrl();
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Idles so work posted while the URL was handled runs before the page is restored.
        ShadowLooper.idleMainLooper();
        stayOn(webView, page);
        return handled;
    }

    private static void stayOn(WebView webView, String page) {
        String last = shadowOf(webView).getLastLoadedUrl();
        // Only a javascript: load is undone. A real navigation to another page is kept.
        if (page != null && last != null && last.startsWith("javascript:")) {
            shadowOf(webView).pushEntryToHistory(page);
        }
    }

    /** The script that answers the request with this guid, once the SDK has loaded it. */
    static String callbackScript(int guid) {
        // The answer's JSON follows this prefix as a quoted string, ending in "))".
        return "javascript:GarbevanConnect._postMessage(" + guid + ",$.parseJSON(\"";
    }

    /** Waits for the answer to the request with this guid and returns it. */
    static JSONObject answer(final WebView webView, int guid) {
        final String prefix = callbackScript(guid);
        // The page is noted before waiting, because the answer script replaces the WebView's URL.
        String page = webView.getUrl();
        waitFor(new Condition() {
            public boolean holds() {
                String last = shadowOf(webView).getLastLoadedUrl();
                return last != null && last.startsWith(prefix);
            }
        });
        String script = shadowOf(webView).getLastLoadedUrl();
        stayOn(webView, page);
        // the SDK puts a backslash before each backslash and quote of the JSON
        String quoted = script.substring(prefix.length(), script.length() - "\"))".length());
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            // A backslash is dropped and the character after it is kept as is. For example,
            // {\"status\":\"ok\"} becomes {"status":"ok"}.
            json.append(c == '\\' ? quoted.charAt(++i) : c);
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    /** Sends a request and returns its answer. */
    public static JSONObject ask(WebView webView, String url, int guid) {
        assertTrue(send(webView, url));
        return answer(webView, guid);
    }

    /** Sends "controller/selector" or "controller/selector?query" under a guid of its own and returns its answer. */
    public static JSONObject request(WebView webView, String request) {
        // The first guid handed out is 1001.
        int guid = ++sGuid;
        // The guid is added as another query parameter, or as the only one.
        return ask(webView, "garbevan:///" + request + (request.contains("?") ? "&" : "?") + "guid=" + guid, guid);
    }
}
