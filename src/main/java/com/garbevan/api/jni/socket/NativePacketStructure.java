package com.garbevan.api.jni.socket;

/**
 * Result holder for Native.RecvFrom. The native code writes the datagram into data and sets
 * address, port and length by field name, so names and types must stay as they are.
 */
public class NativePacketStructure {
    /** Caller's receive buffer. */
    public byte[] data;
    /** Raw source address bytes. */
    public byte[] address;
    /**
     * Source port, set by native code; renaming it breaks the native field lookup.
     */
    public int port;
    /** Number of bytes received into data. */
    public int length;
}
