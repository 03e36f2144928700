package com.garbevan.api.networklmpl.bluetooth;

import java.io.IOException;

/**
 * Receives the I/O errors of the worker tasks, so the socket owner can close and report.
 */
public interface PacketEventListener {
    /**
     * Called from the worker tasks, so it can run off the main thread.
     */
    void handleIOException(IOException e);
}
