/*
 * Keeps process-wide tables of known server addresses and of allowed client address and port
 * pairs. Only whether a key is present matters, since every stored value is true. Client keys are
 * Pair(port, address) in that order, which the register, check and remove calls all build the same
 * way.
 */
package com.garbevan.api.networklmpl.udp;

import android.util.Pair;

import java.net.InetAddress;
import java.util.HashMap;

public class FireWall {
    // IPv4 address and boolean value
	private static HashMap<InetAddress, Boolean> serveriptable = new HashMap<InetAddress, Boolean>();
	
	// port and IPv4 address and boolean  value
	private static HashMap<Pair<Integer, InetAddress>, Boolean> clientiptable = new HashMap<Pair<Integer, InetAddress>, Boolean>(); 
	
	public static void
	registerServerIP(InetAddress ipv4) {
		serveriptable.put(ipv4, true);
	}
	
	public static void
	registerClientAddress(InetAddress ipv4, int port) {
		clientiptable.put(Pair.create(port, ipv4), true);
	}

	public static boolean
	isServerIP(InetAddress ipv4) {
		return serveriptable.containsKey(ipv4);
	}
	
	public static boolean
	isAllowedAddress(InetAddress ipv4, int port) {
		return clientiptable.containsKey(Pair.create(port, ipv4));
	}
	
	public static void
	removeCilentIP(InetAddress ipv4, int port) {
		clientiptable.remove(Pair.create(port, ipv4));
	}
}
