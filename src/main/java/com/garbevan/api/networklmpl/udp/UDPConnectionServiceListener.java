package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;

/**
 * Listener registered on UDPConnectionService. onAvailable comes once the local address is
 * known; datagrams are split into those from the server and those from allowed peers.
 */
public interface UDPConnectionServiceListener {
    /**
     * Send only after this, once the local address is known.
     */
    void onAvailable(UDPConnection connection);
    void onReceiveFromPeer(UDPPacket packet, UDPConnection connection);
    void onReceiveFromServer(UDPPacket packet, UDPConnection connection);
    /**
     * Socket errors arrive here, not through the receive callbacks.
     */
    void onError(Exception e);
}
