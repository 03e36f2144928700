package com.garbevan.api.networklmpl.tcp;

/**
 * Observer registered on TCPBackChannel. Each callback runs on the Looper of the thread that
 * registered the observer.
 */
public interface TCPBackChannelListener {
    void onConnect(TCPConnection connection);
    void onDisconnect(String reason);
    void onError(String reason);
    /**
     * message is one line; replies go through the connection passed in.
     */
    void onReceive(String message, TCPConnection connection);
}
