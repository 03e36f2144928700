package com.garbevan.api.networklmpl.tcp;

/**
 * Handle to the line-based UTF-8 back channel, passed to TCPBackChannelListener callbacks.
 */
public interface TCPConnection {
    String getAddress();
    int getPort();
    /**
     * Text goes out as UTF-8 on the line-based channel.
     */
    void sendMessage(String message);
    void close();
}
