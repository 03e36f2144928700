/*
 * Callbacks for one peer: data delivered in sequence order, disconnection and a failed connection.
 */
package com.garbevan.api.networklmpl.udp;

interface ReliableConnectorListener {
	public void onReceiveData(InternetMatchManager.InternetPeer peer, P2PPacket packet);
	public void onDisconnect(InternetMatchManager.InternetPeer peer);
	public void onConnectionFaild(InternetMatchManager.InternetPeer peer);
}
