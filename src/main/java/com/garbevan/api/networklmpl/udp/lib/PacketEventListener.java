package com.garbevan.api.networklmpl.udp.lib;

import java.io.IOException;

/**
 * Receives the I/O errors of the reader and sender threads, so the socket owner can shut down
 * and report.
 */
public interface PacketEventListener {
    /**
     * Both threads report here, so the handler must accept calls from either one.
     */
    void handleIOException(IOException e);
}
