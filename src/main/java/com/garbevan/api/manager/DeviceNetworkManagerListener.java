package com.garbevan.api.manager;

/**
 * Told by DeviceNetworkManager whenever it rechecks the network state.
 */
public interface DeviceNetworkManagerListener {
    /**
     * Called on every recheck, so the same state may repeat.
     */
    void onChangeNetworkState(boolean isAvailable, boolean isWifiConnecting);
}
