package com.garbevan;

import com.garbevan.api.networklmpl.udp.RematchListener;

import java.util.Collection;
import java.util.List;

/**
 * Base of the match managers (internet and nearby) that run a game session.
 */
public abstract class GameSession implements Session {

    public abstract Collection<GameSessionListener> getGameSessionListeners();

    /**
     * Listeners are held under a key, so removeListener(key) drops only the listener registered
     * under it; removeAllListener drops every one.
     */
    public abstract void registerGameSessionListener(String key, GameSessionListener listener);

    public abstract void removeListener(String key);

    public abstract void removeAllListener();

    /**
     * The peers sorted for the game; element type depends on the match kind.
     */
    public abstract List<? extends Peer> peerList();

    public abstract void startGameSession();

    /**
     * Waits the given number of seconds for the rematch answers of the other peers.
     */
    public abstract void waitForRematch(int waitSecond);

    /**
     * This peer's own rematch answer; the other peers' answers are awaited with waitForRematch.
     */
    public abstract void sendRematchRequest(boolean doContinue);

    public abstract int getLobbyId();

    public abstract void setRematchListener(RematchListener listener);

    public abstract void disconnect();

    public abstract void disconnectPeer(Peer peer);

    public abstract int getRematchTableSize();
}
