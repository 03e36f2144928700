/*
 * Callbacks through which ConnectionManager reports joins, room updates, received data,
 * disconnects, finish and game-start results. ConnectionManager calls some of them from its
 * timers, socket callbacks and private thread rather than from the caller's thread.
 */
package com.garbevan.api.networklmpl.nearby;

import com.garbevan.User;

import java.util.ArrayList;

public interface ConnectionManagerListener {
    public void onJoinedMember(User user, String address);
    public void onUpdateRoom(int roomMax, int roomMin, ArrayList<NearbyManager.NearbyPeer> users);
    public void onRoomJoinSuccess(int roomId, int roomMax, int roomMin);
    public void onRoomJoinFailed();
    public void onDisconnect(String address);
    public void onLeave(String address);
    public void onHostLeave();
    public void onReceiveData(String address, byte[] data);
    public void onFinish();
    public void onGameStartSuccess();
    public void onGameStartFailed();
} // Class ConnectionManagerListener
