package com.garbevan.api.networklmpl.bluetooth;

/**
 * Owner of an AsyncBluetoothSocket. onReceive runs on the socket's callback thread; onFailure
 * comes after the socket has been closed.
 */
public interface AsyncBluetoothSocketListener {
    void onReceive(BluetoothPacket packet);
    /**
     * The socket is already closed here; do not send on it.
     */
    void onFailure(Exception e, AsyncBluetoothSocket socket);
}
