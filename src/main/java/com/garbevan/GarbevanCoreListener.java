package com.garbevan;

/**
 * Session state changes reported by GarbevanCore to its registered listeners.
 */
public interface GarbevanCoreListener {
    /**
     * A new session has been created (there was no session ID before).
     */
    void onSessionCreated();

    /**
     * The session still exists but is not active; onSessionActivated follows if it becomes active
     * again.
     */
    void onSessionInactivated();

    /**
     * An existing session became active again.
     */
    void onSessionActivated();

    void onSessionDestroyed();
}
