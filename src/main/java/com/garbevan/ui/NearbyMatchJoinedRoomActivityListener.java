package com.garbevan.ui;

/**
 * Events of a nearby room this device has joined or tried to join.
 */
public interface NearbyMatchJoinedRoomActivityListener {
    void onJoinSuccess();

    void onJoinFailed();

    /**
     * The host left, so the room is gone.
     */
    void onHostLeave();

    void onPairingFailed(String name);
}
