package com.garbevan.devel;

/**
 * Receives every message PNLog writes, e.g. to mirror the log on screen or into a file.
 */
public interface PNLogListener {
    /**
     * Called for every logged message, so it should return quickly.
     */
    void onWriteLog(String message);
}
