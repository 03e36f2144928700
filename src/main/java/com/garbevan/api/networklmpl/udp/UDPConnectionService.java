/*
 * Keeps a single UDP socket service that finds the server address and a local IPv4 on a background
 * HandlerThread, then marks itself available on the main looper and tells listeners. Incoming
 * packets are routed through FireWall: packets from the registered server address go to
 * onReceiveFromServer, packets from allowed addresses go to onReceiveFromPeer, and any others are
 * only logged. Listener adds and removals are staged in addedListeners and removedListenerKeys.
 * They are merged into table by refreshListenerTable before each dispatch loop, so table changes
 * only at those points. Send methods pass straight through to the AsyncUdpSocket, using the server
 * address and port recorded by the probe.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocket;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocketListener;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

public class UDPConnectionService implements AsyncUdpSocketListener
		, UDPConnection {

	/**
	 * Created lazily by getInstance; the constructor starts the probe thread, so there is one
	 * probe thread per created instance.
	 */
	private static UDPConnectionService connectionService;
	/**
	 * Set only on the main looper once a local address is found; registerListener and
	 * unregisterListener both branch on it.
	 */
	private boolean available;
	public AsyncUdpSocket socket;

	/**
	 * Runs on a background looper. It resolves the server, sends a dummy datagram so the socket gets a
	 * local port, then reads the local address, retrying every 2000 ms until one is found.
	 * Listeners are notified on the main looper.
	 */
	private Runnable referenceServerIP = new Runnable() {

		@Override
		public void run() {
			try {
				// If resolution throws, the dummy send and port read are skipped, serverIPv4
				// becomes null and the retry check below still runs with whatever bindedIPv4
				// already holds.
				UDPConnectionService.this.serverIPv4 = InetAddress.getByName(
						InternalSettings.mPrimaryHost);
				UDPConnectionService.this.serverPort = InternalSettings.mUdpPort;
				UDPConnectionService.this.socket.sendDummy(
						InternalSettings.mPrimaryHost, InternalSettings.mUdpPort);
				UDPConnectionService.this.bindedIPv4 = getLocalAddress();
				UDPConnectionService.this.bindedPort = UDPConnectionService.this.socket
						.getPort();
				if (UDPConnectionService.this.serverIPv4 != null) {
					PNLog.i(LogFilter.RAW_NETWORK, "ServerIP:" +UDPConnectionService.this.serverIPv4);
				}
				if (UDPConnectionService.this.bindedIPv4 != null) {
					PNLog.i(LogFilter.RAW_NETWORK, "LocalIP:" +UDPConnectionService.this.bindedIPv4);
				}
				PNLog.i(LogFilter.RAW_NETWORK, "ServerPort:" +UDPConnectionService.this.serverPort);
				PNLog.i(LogFilter.RAW_NETWORK, "LocalPort:" +UDPConnectionService.this.bindedPort);
			} catch (UnknownHostException e) {
				UDPConnectionService.this.serverIPv4 = null;
				PNLog.e(e);
			}

			// A null result or one shorter than four characters counts as not found. For example,
			// if getLocalAddress falls back to "::1", its length of 3 makes the whole
			// resolve-and-send sequence run again on the probe thread two seconds later.
			if (UDPConnectionService.this.bindedIPv4 == null
					|| UDPConnectionService.this.bindedIPv4.length() < 4) {
				/* Next Dummy send */
				UDPConnectionService.this.probeHandler.postDelayed(this, 2000);
				return;
			}
			// Availability, table merging and FireWall registration run on the main looper. Only
			// containers whose flag is still false are notified, so a listener already told by
			// registerListener is not told twice.
			UDPConnectionService.this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					UDPConnectionService.this.available = true;
					refreshListenerTable();
					FireWall.registerServerIP(UDPConnectionService.this.serverIPv4);
					for (ListenerContainer e : UDPConnectionService.this.table.values()) {
						if (!e.available) {
							e.listener.onAvailable(UDPConnectionService.this);
							e.available = true;
						}
					}
				}
			});
		}
	};
	/**
	 * Pairs a listener with whether it has already received onAvailable.
	 */
	static class ListenerContainer {
		boolean available;
		UDPConnectionServiceListener listener;
	}
	/**
	 * Live listeners iterated by every dispatch loop; changed only inside refreshListenerTable.
	 */
	private HashMap<String, ListenerContainer> table;
	private HashMap<String, ListenerContainer> addedListeners;
	private HashSet<String> removedListenerKeys;
	private Handler mainHandler;
	private Handler probeHandler;
	private String bindedIPv4;
	private int bindedPort;
	private InetAddress serverIPv4;
	private int serverPort;

	/**
	 * Synchronized so that concurrent first calls create only one instance and one probe thread.
	 */
	public synchronized static UDPConnectionService getInstance() {
		if (connectionService == null) {
			connectionService = new UDPConnectionService();
		}
		return connectionService;
	}

	private UDPConnectionService() {
		socket = new AsyncUdpSocket(this);
		table = new HashMap<String, ListenerContainer>();
		addedListeners = new HashMap<String, UDPConnectionService.ListenerContainer>();
		removedListenerKeys = new HashSet<String>();
		mainHandler = new Handler(Looper.getMainLooper());
		HandlerThread probeThread = new HandlerThread("UDPConnectionService");
		probeThread.start();
		probeHandler = new Handler(probeThread.getLooper());
		probeHandler.post(referenceServerIP);
	}

	/**
	 * Additions are applied before removals. Example: unregister "a" stages its key, then register
	 * "a" again removes that key from the removal set and stages a new container, so after the
	 * merge "a" maps to the new container.
	 */
	private void refreshListenerTable() {
		table.putAll(addedListeners);
		addedListeners.clear();
		for (String e : removedListenerKeys) {
			table.remove(e);
		}
		removedListenerKeys.clear();
	}

	public boolean isAvailable() {
		return available;
	}

	private String getLocalAddress() {
		String lastAddress = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface _if = en.nextElement();
				if (_if == null)
					continue;
				PNLog.i(LogFilter.RAW_NETWORK, "Network I/F: " +_if.getName());
				for (Enumeration<InetAddress> ei = _if.getInetAddresses(); ei != null && ei.hasMoreElements();) {
					InetAddress addr = ei.nextElement();
					String address = addr.getHostAddress();
					lastAddress = address;
					// contains("::1") matches any address string that holds that substring, not
					// only the exact IPv6 loopback.
					if (address.equals("127.0.0.1") || address.contains("::1")) {
						PNLog.w("LoopBack Address... " +_if.getName() +":" +address);
						continue;
					}

					if (address.equals("0.0.0.0")) {
						PNLog.w("Invalid Address... " +_if.getName() +":" +address);
						continue;
					}
					// Any colon marks an IPv6 form, so only dotted IPv4 strings are chosen here.
					if (address.contains(":")) {
						PNLog.w("Invalid Address... " +_if.getName() +":" +address);
						continue;
					}
					PNLog.i(LogFilter.RAW_NETWORK, "Choose:" +_if.getName() +":" +address);
					return address;
				}
			}
		} catch (SocketException e) {
			PNLog.e(e);
		}
		if(lastAddress != null) {
			PNLog.i(LogFilter.RAW_NETWORK, "Choose:" +lastAddress);
		}
		return lastAddress;
	}

	/**
	 * Dropping the key from removedListenerKeys cancels a pending unregister. When the service is
	 * already available, onAvailable runs at once on the caller's thread and the container is
	 * flagged.
	 */
	public void registerListener(String registerKey, UDPConnectionServiceListener listener) {
		ListenerContainer lc = new ListenerContainer();
		lc.listener = listener;
		removedListenerKeys.remove(registerKey);
		addedListeners.put(registerKey, lc);
		if (available) {
			lc.available = true;
			lc.listener.onAvailable(this);
		}
	}

	/**
	 * The live table is checked first, then the staged additions. The removal is staged and the
	 * listener returned only while available is true; otherwise it returns null and nothing
	 * changes.
	 */
	public UDPConnectionServiceListener unregisterListener(String registerKey) {
		ListenerContainer lc = table.get(registerKey);
		if(lc == null) {
			lc = addedListeners.get(registerKey);
		}
		UDPConnectionServiceListener listener = null;
		if (lc != null && available) {
			/* onUnavailableはここではコールしない。 */
			addedListeners.remove(registerKey);
			// The live table entry stays, and keeps receiving dispatches, until the next
			// refreshListenerTable.
			removedListenerKeys.add(registerKey);

			listener = lc.listener;
		}
		return listener;
	}

	public void sendPacketToServer(String data, InetAddress host, int port,
			int ttl) {
		socket.send(data, host, port, ttl);
	}

	@Override
	public void onReceive(UDPPacket packet, AsyncUdpSocket socket) {
		try {
			// The server check comes first, so a server packet never reaches peer handlers even if
			// its address is also allowed.
			if (FireWall.isServerIP(packet.ipv4)) {
				refreshListenerTable();
				for (ListenerContainer e : table.values()) {
					e.listener.onReceiveFromServer(packet, this);
				}
			} else if (FireWall.isAllowedAddress(packet.ipv4, packet.port)) {
				refreshListenerTable();
				for (ListenerContainer e : table.values()) {
					e.listener.onReceiveFromPeer(packet, this);
				}
			} else if (LogFilter.RAW_NETWORK.IsEnabled()) {
				PNLog.e(
						"Invalid packet. Not allowed and port " +packet.ipv4 +":" +packet.port);
			}
		} catch (Throwable e) {
			PNLog.e(e);
		}
	}

	@Override
	public void onFaild(Exception exp, AsyncUdpSocket socket) {
		PNLog.i(LogFilter.RAW_NETWORK, "UDPConnectionService::onFaild(Exception exp, AsyncUdpSocket socket)");
		refreshListenerTable();
		for (ListenerContainer e : table.values()) {
			e.listener.onError(exp);
		}
	}

	@Override
	public synchronized void sendUDPPacket(UDPPacket packet, int ttl) {
		if (LogFilter.RAW_NETWORK.IsEnabled()) {
			PNLog.i(LogFilter.RAW_NETWORK,
					"To " + packet.ipv4 + ":" + packet.port + " ttl:" + ttl
							+ " size:" + packet.length);
		}
		// The ttl is written onto the packet object itself, so it stays set on that object after
		// the send.
		packet.ttl = ttl;
		socket.send(packet);
	}

	@Override
	public synchronized void sendUDPPacket(UDPPacket packet) {
		if (LogFilter.RAW_NETWORK.IsEnabled()) {
			PNLog.i(LogFilter.RAW_NETWORK, "To " + packet.ipv4 + ":"
					+ packet.port + " size:" + packet.length);
		}
		socket.send(packet);
	}

	@Override
	public synchronized void sendMessageToServer(String message) {
		PNLog.i(LogFilter.RAW_NETWORK, message);
		// Uses the address and port recorded by the probe; until the probe resolves the host,
		// serverIPv4 is null and serverPort is 0.
		socket.send(message, this.serverIPv4, this.serverPort);
	}

	@Override
	public synchronized String getLocalIPv4() {
		PNLog.i(LogFilter.RAW_NETWORK,
				"UDPConnectionService::getLocalIPv4()");
		return this.bindedIPv4;
	}

	@Override
	public synchronized int getLocalPort() {
		PNLog.i(LogFilter.RAW_NETWORK,
				"UDPConnectionService::getLocalPort()");
		return this.bindedPort;
	}

}
