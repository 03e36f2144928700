package com.garbevan;

import java.util.Collection;
import java.util.List;

/**
 * A running game session between peers, as handed to the game (Garbevan.getGameSession()).
 */
public interface Session {

    /**
     * Reliable: delivery is retried until acknowledged. Unreliable: sent once.
     */
    enum ConnectionType {
        Reliable,
        Unreliable
    }

    /**
     * Sends data to every peer of the session.
     */
    boolean send(byte[] data, ConnectionType connectionType);

    /**
     * Sends data to the given peers.
     */
    boolean send(byte[] data, Collection<Peer> peers, ConnectionType connectionType);

    /**
     * The peers currently in the session, the same peers the first send overload targets.
     */
    List<Peer> getPeers();

    /**
     * True for a match through the server, false for one on a nearby host.
     */
    boolean isInternetMatch();

    /**
     * Reports the result of the match.
     */
    void finishMatch(GameSet gameSet);

    void closeGameSession();

    long getElapsedTimeMillis();
}
