package com.garbevan.api.networklmpl.udp.lib;

import com.garbevan.api.util.ByteArrayPool;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 *  UDPPacket class that conta ins data packet,IPv4,port and ttl
 */
public class UDPPacket {

    public InetAddress ipv4;
    public int port;
    public byte[] data;
    public int length;
    public int ttl = 64;

    /** Constructor of UDPPacket
    *
    */
    public UDPPacket() {
        data = null;
        length = 0;

        // Pulls a buffer from ByteArrayPool; whoever finishes with the packet must put it back.
        data = ByteArrayPool.getByteArray();
    }

    /** Constructor of UDPPacket ( IP, port, data, offset, len, ttl )
    *
    *@param ipv4 ipv4 of a host
    *@param port destination port of ipv4
    *@param data data in packet
    *@param offset offset of data
    *@param len length of data
    *@param ttl ttl of the socket
    */
    public UDPPacket( InetAddress ipv4, int port, byte[] data, int offset, int len, int ttl ) {

        this.ipv4 = ipv4;
        this.port = port;
        this.ttl  = ttl;
        this.length = len;

        this.data = ByteArrayPool.getByteArray();

        // Copies len bytes starting at offset. The pooled array must hold at least len bytes.
        System.arraycopy(data, offset, this.data, 0, len);
    }

    /** Constructor of UDPPacket (...length)
    *
    *   calls the method UDPPacket(...length) with offset value 0
    *
    *@param ipv4 ipv4 of a host
    *@param port destination port of ipv4
    *@param data data in packet
    *@param len length of data
    *@param ttl ttl of the socket
    */    
    public UDPPacket( InetAddress ipv4, int port, byte[] data, int len, int ttl ) {
        this(ipv4, port, data, 0, len, ttl);
    }
    

    /** Convert UDPPacket to DatagramPacket
     * 
     * 
     *@return DatagramPacket converted from UDPPacket
     */ 
    public DatagramPacket pack() {

        // Wraps the pooled array without copying it, so the array must not go back to the pool
        // before the send finishes.
        DatagramPacket ret = new DatagramPacket( this.data, this.length, this.ipv4, this.port);

        return ret;
    }

    /** Convert DatagramPacket to UDPPacket
     * 
     * @param src received DatagramPacket
     *@return UDPPacket converted from DatagramPacket
     */     
    public static UDPPacket unpack( DatagramPacket src ) {

        // The TTL of a received packet is not known, so 64 is stored as a placeholder value.
        UDPPacket ret = new UDPPacket(src.getAddress(), src.getPort(), src.getData(), src.getOffset(), src.getLength(), 64);

        return ret;
    }
}
