package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

/**
 * Base of the manager callbacks: onComplete ends a request, onFailure carries a server error and
 * onException a local one.
 */
public interface ManagerListener {
    /**
     * Every subinterface inherits these three, so implementers must provide all of them.
     */
    void onComplete();
    void onFailure(GarbevanError error);
    void onException(Exception exn);
}
