/*
 * Assigns each packet type the value written as a packet's first byte on the wire; valueOf scans
 * the constants and returns null when none matches.
 */
package com.garbevan.api.networklmpl.bluetooth;

public enum PacketType {
	TYPE_JOIN(0x00),
	TYPE_JOIN_ACK(0x01),
	TYPE_FINISH_CONNECT(0x02),
	TYPE_REPORT(0x03),
	TYPE_PAIR(0x04),
	TYPE_PAIR_ACK(0x05),
	TYPE_GAME_START(0x06),
	TYPE_DATA(0x07),
	TYPE_HEARTBEAT(0x08),
	TYPE_LEAVE(0x09),
	TYPE_HOST_LEAVE(0x0A),
	TYPE_FINISH(0x0B),
	TYPE_ROOM_NAME(0x10),
	TYPE_ROOM_NAME_ACK(0x11);
	
	private int intValue;
	
	private PacketType(int anIntValue) {
		intValue = anIntValue;
	}
	
	public int getIntValue() {
		return intValue;
	}
	
	public static PacketType valueOf(int anIntValue) {
		for (PacketType type : PacketType.values()) {
			if (type.getIntValue() == anIntValue) {
				return type;
			}
		}
		return null; // indicates invalid value
	}
}
