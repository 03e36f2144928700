package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanError;

/**
 * Told by HttpEventObserver when the periodic session touch fails: onDisconnect on a server
 * error, onError on a local exception.
 */
public interface HttpEventObserverListener {
    void onDisconnect(GarbevanError error);
    /**
     * Only a message string; the exception itself is not passed on.
     */
    void onError(String message);
}
