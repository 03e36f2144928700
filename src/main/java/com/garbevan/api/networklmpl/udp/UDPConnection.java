package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;

/**
 * The shared UDP socket: datagrams to peers (optionally with a TTL), text messages to the match
 * server, and the local address the socket is bound to.
 */
public interface UDPConnection {
    /**
     * ttl sets the datagram's IP time-to-live; the one-argument form uses the default.
     */
    void sendUDPPacket(UDPPacket packet, int ttl);
    void sendUDPPacket(UDPPacket packet);
    void sendMessageToServer(String message);
    String getLocalIPv4();
    int getLocalPort();
}
