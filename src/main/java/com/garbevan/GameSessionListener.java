package com.garbevan;

/**
 * Game session events for the game. NullGameSessionListener is the no-op implementation.
 */
public interface GameSessionListener {
    /**
     * The match result; null when the session has none (nearby match).
     */
    void onMatchFinished(GameSet gameSet);

    void onGameSessionClosed();

    void onAvailable(Session session);

    void onStart(Session session);

    /**
     * Raw bytes of one message received from the peer from, within session.
     */
    void onReceive(Session session, byte[] bytes, Peer from);

    void onDisconnect(Session session, Peer peer);

    void onFailure(Session session, Peer peer, String message);

    void onRestart(Session session);
}
