/*
 * Static helpers that build packets for the UDP peer layer and look up peers. Each factory
 * combines one reliability flag with command, method and data-kind flags into theFlag. Reliable
 * variants return an unserialized P2PPacket, while unreliable ones go through CreatePacket, which
 * serializes into a ready-to-send UDPPacket. The class also builds the JSON "do" command object.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

class UDPControllerUtil {

	/**
	 * Linear scan of the room's pairing table; a peer matches only when both its address and its
	 * UDP port are equal. Returns the first match, or null for a null room or no match.
	 */
	static InternetMatchManager.InternetPeer getPeer(
			InternetMatchManager.InternetRoom room, InetAddress ipv4, int port) {
		if (room != null) {
			for (Pairing e : room.valuesPairingTable()) {
				if (e.peer.getAddress().equals(ipv4)) {
					if (e.peer.getUdpPort() == port) {
						return e.peer;
					}
				}
			}
		}
		return null;
	}

	static P2PPacket CreateSyncPacket(
			SyncData syncData, InetAddress address, int port) {
		// Flags are combined with bitwise OR, so theFlag carries all four selections at once.
		int theFlag = 0;
		theFlag |= P2PPacket.reliable;
		theFlag |= P2PPacket.commandSystem;
		theFlag |= P2PPacket.methodSync;
		theFlag |= P2PPacket.dataData;
		P2PPacket packet = new P2PPacket();
		packet.address = address;
		packet.port = port;
		packet.setData(syncData);
		packet.theFlag = theFlag;
		return packet;
	}

	/**
	 * Heartbeats are sent unreliably with the heartbeat data kind instead of dataData.
	 */
	static UDPPacket CreateHeartbeatPacket(
			byte[] message, InetAddress address, int port) {
		int flag = 0;
		flag |= P2PPacket.unreliable;
		flag |= P2PPacket.commandSystem;
		flag |= P2PPacket.methodHeartbeat;
		flag |= P2PPacket.dataHeartbeat;
		return CreatePacket(message, address, port, flag);
	}

	static UDPPacket CreatePairingPacket(
			String message, InetAddress address, int port) {
		int theFlag = 0;
		theFlag |= P2PPacket.unreliable;
		theFlag |= P2PPacket.commandSystem;
		theFlag |= P2PPacket.methodPairing;
		theFlag |= P2PPacket.dataData;
		// getBytes() encodes with the platform default charset.
		return CreatePacket(message.getBytes(), address, port, theFlag);
	}

	static P2PPacket CreateRematchPacket(
			byte[] data, InetAddress address, int port) {
		int theFlag = 0;
		theFlag |= P2PPacket.reliable;
		theFlag |= P2PPacket.commandSystem;
		theFlag |= P2PPacket.methodRematch;
		theFlag |= P2PPacket.dataData;
		P2PPacket packet = new P2PPacket();
		packet.address = address;
		packet.port = port;
		packet.theFlag = theFlag;
		packet.setData(data);
		return packet;
	}

	static P2PPacket CreateReliableDataPacket(byte[] data, InetAddress address, int port) {
		int theFlag = 0;
		theFlag |= P2PPacket.reliable;
		theFlag |= P2PPacket.commandUser;
		theFlag |= P2PPacket.methodUser;
		theFlag |= P2PPacket.dataData;
		P2PPacket packet = new P2PPacket();
		packet.address = address;
		packet.port = port;
		packet.theFlag = theFlag;
		packet.setData(data);
		return packet;
	}

	static UDPPacket CreateUnreliableDataPacket(
			byte[] data, InetAddress address, int port) {
		int theFlag = 0;
		theFlag |= P2PPacket.unreliable;
		theFlag |= P2PPacket.commandUser;
		theFlag |= P2PPacket.methodUser;
		theFlag |= P2PPacket.dataData;
		return CreatePacket(data, address, port, theFlag);
	}

	/**
	 * Serializes through a ByteBuffer obtained from ByteArrayPool for the UDPPacket's own data
	 * array. The length is the buffer position after pack, so if pack writes 20 bytes the packet
	 * length is 20.
	 */
	static UDPPacket CreatePacket(
			byte[] data, InetAddress address, int port, int flag) {
		P2PPacket packet = new P2PPacket();
		packet.address = address;
		packet.port = port;
		packet.theFlag = flag;
		packet.setData(data);
		UDPPacket udpPacket = new UDPPacket();
		udpPacket.ipv4 = address;
		udpPacket.port = port;
		ByteBuffer buff = ByteArrayPool.getByteBuffer(udpPacket.data);
		packet.pack(buff);
		udpPacket.length = buff.position();
		return udpPacket;
	}

	/**
	 * A JSONException from put is only logged, and the object is returned either way.
	 */
	static JSONObject BuildDoMessage(String doCommand) {
		JSONObject j = new JSONObject();
		try {
			j.put("do", doCommand);
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return j;
	}

}
