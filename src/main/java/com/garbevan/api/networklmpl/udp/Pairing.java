/*
 * Pairs a pairing ID with a matched internet peer; toString needs both peer and its user to be
 * set.
 */
package com.garbevan.api.networklmpl.udp;

public class Pairing {
	public String pairingID;
	public InternetMatchManager.InternetPeer peer;

	@Override
	public String toString() {
		return String.format(
			"ID: %s Peer:%s:%d User:%s:%d", 
			this.pairingID, 
			peer.getAddress(), peer.getUdpPort(), peer.getUser().publicSessionId, peer.getUser().getUserId());
	}	

}
