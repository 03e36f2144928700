/*
 * Connection-status listener that ignores the reported state: each update only forwards onComplete
 * to a delegate when one exists.
 */
package com.garbevan.api.manager;

public class NullConnectionStatusManagerListener extends NullManagerListener implements ConnectionStatusManagerListener {

    public NullConnectionStatusManagerListener() {
        super(false);
    }
    public NullConnectionStatusManagerListener(boolean delegateToGarbevanListener) {
        super(delegateToGarbevanListener);
    }
    public NullConnectionStatusManagerListener(ManagerListener delegate) {
        super(delegate);
    }

    @Override
    public void onConnectionStatusUpdate(boolean isConnected) {
        delegateOnComplete();
    }

}
