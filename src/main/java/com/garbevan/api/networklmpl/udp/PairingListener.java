package com.garbevan.api.networklmpl.udp;

import com.garbevan.Peer;

/**
 * Progress of the hole-punch pairing with the room members, called on the main looper.
 */
public interface PairingListener {
    void onStartPairing();
    /**
     * Called for each pairing result; rtt belongs to that pairing.
     */
    void onResult(Pairing pairing, int rtt);
    void onFailure(String message);
    void onDone(Peer peer);
    void onTimeout();
}
