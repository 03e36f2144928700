package com.garbevan;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Process-wide state of the dashboard header buttons. Each web page reports in its handshake
 * whether it can be read offline and which header buttons it disables; this is kept per URL.
 * Native operations can also lock all buttons while they run.
 */
public class Global {

    /**
     * Header buttons of the dashboard.
     */
    public enum Buttons {
        HOME,
        CLOSE,
        BACK
    }

    /**
     * What a page reported in its handshake.
     */
    public static class PageCache {
        public final boolean offlineReadable;
        public final String disabledHeaderButtons;

        PageCache(boolean offlineReadable, String disabledHeaderButtons) {
            this.offlineReadable = offlineReadable;
            this.disabledHeaderButtons = disabledHeaderButtons;
        }
    }

    /**
     * Keyed by the exact URL string, so the same page under another query or fragment counts as a
     * separate page.
     */
    private static final HashMap<String, PageCache> sPageCaches = new HashMap<String, PageCache>();
    /**
     * A set: locking twice under one tag needs only one release, while distinct tags each need
     * their own release.
     */
    private static final Set<String> sButtonLocks = new HashSet<String>();

    /**
     * Forgets all page reports and locks.
     */
    public static synchronized void init() {
        // Also releases any locks still held.
        sPageCaches.clear();
        sButtonLocks.clear();
    }

    /**
     * @return the page's report, or null when the page has not reported yet
     */
    public static synchronized PageCache getPageCache(String url) {
        return sPageCaches.get(url);
    }

    /**
     * @param disabledHeaderButtons the button names the page disables (e.g. "home,close"), or
     *            "none"
     */
    public static synchronized void setPageCache(String url, boolean offlineReadable, String disabledHeaderButtons) {
        sPageCaches.put(url, new PageCache(offlineReadable, disabledHeaderButtons));
    }

    /**
     * A button can be used unless a lock is held or the page at url disables it. A page that has
     * not reported yet disables nothing.
     */
    public static synchronized boolean checkCanUseButtons(Buttons button, String url) {
        if (button == null) {
            throw new IllegalArgumentException("button is null.");
        }
        // Any held lock blocks every button, whatever the page reports.
        if (!sButtonLocks.isEmpty()) {
            return false;
        }
        PageCache cache = sPageCaches.get(url);
        if (cache == null || cache.disabledHeaderButtons == null) {
            return true;
        }
        // The names may come as a list ("home,close") or as a JSON array ("[\"home\"]").
        for (String name : cache.disabledHeaderButtons.split("[^A-Za-z]+")) {
            // Locale.US keeps the upper-casing the same whatever the device locale is.
            if (name.toUpperCase(Locale.US).equals(button.name())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the page at url declared itself readable offline; false when unknown
     */
    public static synchronized boolean canOfflineReadable(String url) {
        PageCache cache = sPageCaches.get(url);
        return cache != null && cache.offlineReadable;
    }

    /**
     * Locks (or releases) the header buttons under a tag; the buttons are usable again when every
     * tag has been released.
     */
    public static synchronized void setButtonsLock(boolean lock, String tag) {
        if (lock) {
            sButtonLocks.add(tag);
        } else {
            sButtonLocks.remove(tag);
        }
        PNLog.d(LogFilter.DASHBOARD, "Buttons lock " + (lock ? "set" : "released") + " by " + tag + ". Locks: " + sButtonLocks);
    }
}
