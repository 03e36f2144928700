package com.garbevan.api.manager;

/**
 * Told by ConnectionStatusManager when the device or TCP connection goes up or down.
 */
public interface ConnectionStatusManagerListener extends ManagerListener {
    /**
     * Called on each change; true when connected, false when lost.
     */
    void onConnectionStatusUpdate(boolean isConnected);
}
