package com.garbevan.ui;

/**
 * Room and match progress for the room screen of the dashboard.
 */
public interface RoomUpdateListener {
    void onUpdateRoomMembers();

    void onGameStart();

    void onPairingProcessingTimeout();

    void onSynchronousProcessingTimeout();

    void onShowRematchDialog();

    void onRematchOk();

    void onRematchCancel();

    void onMatchStarted();

    void onMatchStartTimeout();
}
