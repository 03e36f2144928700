package com.garbevan.ui;

/**
 * Told when a kept NativeRequest is cancelled, so the work behind it can be stopped.
 */
public interface NativeRequestListener {
    void onCancel();
}
