package com.garbevan.api.manager;

/**
 * Callbacks for device registration and transfer.
 */
public interface DeviceManagerListener extends ManagerListener {
    /**
     * Failures arrive through the inherited onFailure or onException callbacks.
     */
    void onDeviceRegisterSuccess();
    void onTransferSuccess();
}
