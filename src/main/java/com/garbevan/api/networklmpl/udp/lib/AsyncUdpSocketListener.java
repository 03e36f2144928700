package com.garbevan.api.networklmpl.udp.lib;

/**
 * Owner of an AsyncUdpSocket. onReceive runs on the callback thread and packet.data goes back to
 * the pool after it returns; onFaild (sic) comes after the socket's threads were stopped.
 */
public interface AsyncUdpSocketListener {
    /**
     * Copy packet.data if it must outlive this call, because the pool reuses that buffer once
     * onReceive returns.
     */
    void onReceive(UDPPacket packet, AsyncUdpSocket socket);
    void onFaild(Exception exp, AsyncUdpSocket socket);
}
