/*
 * Runs a background thread that keeps a session alive. Every 10 seconds, while touching is enabled
 * and more than DELAY_TIME ms have passed since JsonTask.lastHttpRequestTime, it touches the
 * session through the controller's SessionManager. A successful touch re-enables touching and,
 * when internet match is enabled, sends "noop" on the TCP back channel. A failed touch or an
 * exception disables touching and notifies every registered listener. finishTouch clears http,
 * which ends the loop.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.tasks.JsonTask;

import java.util.HashMap;
import java.util.Set;

/**
 * This class is an observing thread for HTTP connection, and some interfaces of 
 * the master control of this thread. Refers to HttpEventObserverListener for 
 * listeners of exceptional and/or network errors.
 */
public class HttpEventObserver extends Thread {
    private boolean isAvailable;
    private String session;
    /**
     * Listeners keyed by name; registering under an existing key replaces the earlier listener.
     */
    private HashMap<String, HttpEventObserverListener> subsets;
    /**
     * Idle time in ms after the last HTTP request before a touch is sent.
     */
    private static final int DELAY_TIME = 30000;
    private HTTPService http;

    public HttpEventObserver(HTTPService mHttp, String session) {
        this.session = session;
        this.http = mHttp;
        this.isAvailable = true;
        subsets = new HashMap<String, HttpEventObserverListener>();
    }

    public void run() {
        // finishTouch clears isAvailable before it clears http, so a pass already inside the loop
        // skips the touch, and the loop then exits.
        while (http != null) {
            try {
                // An interrupt is only logged; the loop keeps running.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isAvailable) {
                if (chkLastRequestTime()) {
                    SessionManager garbevanSession = GarbevanController
                            .getInstance().getSessionManager();
                    garbevanSession.touch(session, new localSessionManagerListener());
                }
            }
        }
    }

    private boolean chkLastRequestTime() {
        long systemTime = System.currentTimeMillis();
        long lastHttpRequestTime = JsonTask.lastHttpRequestTime;
        // For example, a last request at 0 and now 35000 gives 35000 > 30000, so a touch is sent;
        // at exactly 30000 none is sent.
        if (systemTime - lastHttpRequestTime > DELAY_TIME) {
            return true;
        }
        return false;
    }

    public synchronized void startTouch() {
        isAvailable = true;
    }

    public synchronized void stopTouch() {
        isAvailable = false;
    }
    
    public synchronized void finishTouch() {
        stopTouch();
        session = null;
        http = null;
        subsets.clear();
    }
    
    public void registerListener(String key, HttpEventObserverListener listener) {
        subsets.put(key, listener);
    }
    
    private class localSessionManagerListener extends NullSessionManagerListener {
        @Override
        public void onSessionTouchSuccess() {
            HttpEventObserver.this.isAvailable = true;
            if (GarbevanController.getInstance().getConfig().isInternetMatchEnabled()){
            	TCPBackChannel.getInstance().sendMessage("noop");
            }
        }

        @Override
        public void onFailure(GarbevanError error) {
            // Stops further touches until startTouch or a later success, and hands the error to
            // each listener's onDisconnect.
            HttpEventObserver.this.isAvailable = false;
            Set<String> keys = subsets.keySet();
            for (String key : keys) {
                HttpEventObserverListener l = subsets.get(key);
                if (l != null) {
                    l.onDisconnect(error);
                }
            }
        }

        @Override
        public void onException(Exception e) {
            // Also stops touching; each listener gets onError with the fixed text "error" instead
            // of the exception.
            HttpEventObserver.this.isAvailable = false;
            Set<String> keys = subsets.keySet();
            for (String key : keys) {
                HttpEventObserverListener l = subsets.get(key);
                if (l != null) {
                    l.onError("error");
                }
            }
        }
    }
}
