/*
 * Keeps two separate sets of status listeners, one for the device's network and one for the TCP
 * connection, each keyed by a tag the caller chooses. The call methods pass one connected flag to
 * every listener in a set, in HashMap order, which is unspecified.
 */
package com.garbevan.api.manager;

import java.util.HashMap;
import java.util.Map;

public class ConnectionStatusManager {
	private Map<String, ConnectionStatusManagerListener> deviceStatusListeners = new HashMap<String, ConnectionStatusManagerListener>();
	private Map<String, ConnectionStatusManagerListener> tcpStatusListeners = new HashMap<String, ConnectionStatusManagerListener>();
	
	public void addDeviceStatusListener(String tag, ConnectionStatusManagerListener listener) {
		// Null tags or listeners are ignored, and adding under an existing tag replaces the
		// earlier listener.
		if (tag != null && listener != null) {
			deviceStatusListeners.put(tag, listener);
		}
	}
	
	public void deleteDeviceStatusListener(String tag) {
		if (tag != null) deviceStatusListeners.remove(tag);
	}

	public void callDeviceStatusListeners(boolean isConnected) {
		for (ConnectionStatusManagerListener listener: deviceStatusListeners.values()) {
			listener.onConnectionStatusUpdate(isConnected);
		}
	}
	
	
	public void addTCPStatusListener(String tag, ConnectionStatusManagerListener listener) {
		if (tag != null && listener != null) {
			tcpStatusListeners.put(tag, listener);
		}
	}
	
	public void deleteTCPStatusListener(String tag) {
		if (tag != null) tcpStatusListeners.remove(tag);
	}
	
	public void callTCPStatusListeners(boolean isConnected) {
		for (ConnectionStatusManagerListener listener: tcpStatusListeners.values()) {
			listener.onConnectionStatusUpdate(isConnected);
		}
	}
}
