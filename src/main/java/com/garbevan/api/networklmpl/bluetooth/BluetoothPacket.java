/*
 * Models one Bluetooth message as a type, an address string and an optional payload, and converts
 * it to and from bytes. The wire layout is one type byte, one address-length byte, the address
 * bytes, then the payload up to the end of the buffer; pack parses it and unpack builds it. Most
 * static factories stamp packets with this device's adapter address, while the leave and
 * host-leave factories take an address instead.
 */
package com.garbevan.api.networklmpl.bluetooth;

public class BluetoothPacket
{

    /**
     * Fixed two-byte payload for heartbeat packets; the same array is shared by every heartbeat.
     */
    private static final byte[] PING_PACKET = { 0x0F, 0x0F };
	private String address;
    private PacketType type;
    private byte[] data;

	/**
	 * Parses bytes from start up to packetSize, where packetSize is an end index, not a length.
	 * For example, with start 0 and packetSize 20, bytes beginning 7, 5 give TYPE_DATA, a
	 * five-byte address at indexes 2 to 6 and a 13-byte payload at indexes 7 to 19. An unknown
	 * type byte gives a null type rather than an exception.
	 */
	public static BluetoothPacket pack(byte[] rawData, int start, int packetSize) {
		BluetoothPacket packet = new BluetoothPacket();

		// Layout: type byte, address length byte, address, payload
		if (rawData == null || start < 0 || packetSize > rawData.length
				|| packetSize - start < 2) {
			throw new IllegalArgumentException("Malformed packet.");
		}
		int index = start;
		packet.setPacketType(PacketType.valueOf(rawData[index++]));
		// The length byte is signed, so stored values 128 to 255 read as negative and are rejected
		// below.
		int lenAddr = rawData[index++];
		if (lenAddr < 0 || lenAddr > packetSize - index) {
			throw new IllegalArgumentException("Malformed packet.");
		}
		// Decoded with the platform default charset, matching getBytes in unpack.
		packet.setAddress(new String(rawData, index, lenAddr));
		index += lenAddr;
		int len = packetSize - index;
		// When no bytes follow the address, data stays null rather than an empty array.
		if (len > 0) {
			byte[] buff = new byte[len];
			System.arraycopy(rawData, index, buff, 0, len);
			packet.setData(buff);
		}
		return packet;
	}

	/**
	 * The caller's array is stored as is, not copied.
	 */
	public static BluetoothPacket getDataPacket(byte[] data) {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_DATA);
		packet.setData(data);
		return packet;
	}

	public static BluetoothPacket getHeartbeatPacket() {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_HEARTBEAT);
                packet.setData(PING_PACKET);
		return packet;
	}

        public static BluetoothPacket getFinishPacket() {
                BluetoothPacket packet = new BluetoothPacket();
                packet.setAddress(BluetoothController.getDeviceAddress());
                packet.setPacketType(PacketType.TYPE_FINISH);
                return packet;
        }

	public static BluetoothPacket getJoinPacket() {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_JOIN);
		return packet;
	}

	public static BluetoothPacket getJoinAckPacket(byte[] data) {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_JOIN_ACK);
		packet.setData(data);
		return packet;
	}

	public static BluetoothPacket getFinishConnectPacket(byte[] data) {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_FINISH_CONNECT);
		packet.setData(data);
		return packet;
	}

	public static BluetoothPacket getReportPacket(byte[] data) {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_REPORT);
		packet.setData(data);
		return packet;
	}

	public static BluetoothPacket getPairPacket() {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_PAIR);
		return packet;
	}

	public static BluetoothPacket getPairAckPacket() {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_PAIR_ACK);
		return packet;
	}

	/**
	 * Unlike most factories, uses the given address instead of the local adapter address.
	 */
	static public BluetoothPacket getLeavePacket(String address) {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(address);
		packet.setPacketType(PacketType.TYPE_LEAVE);
		return packet;
	}

	static public BluetoothPacket getHostLeavePacket(String host) {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(host);
		packet.setPacketType(PacketType.TYPE_HOST_LEAVE);
		return packet;
	}

	static public BluetoothPacket getGameStartPacket() {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_GAME_START);
		return packet;
	}

	static public BluetoothPacket getRoomNamePacket() {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_ROOM_NAME);
		return packet;
	}
	
	static public BluetoothPacket getRoomNameAckPacket(byte[] data) {
		BluetoothPacket packet = new BluetoothPacket();
		packet.setAddress(BluetoothController.getDeviceAddress());
		packet.setPacketType(PacketType.TYPE_ROOM_NAME_ACK);
		packet.setData(data);
		return packet;
	}

        /**
         * Shallow copy: a new packet object, but the data array is shared with the source.
         */
        public static BluetoothPacket duplicate(BluetoothPacket packet) {
                BluetoothPacket dupe = new BluetoothPacket();
                dupe.setAddress(packet.getAddress());
                dupe.setPacketType(packet.getPacketType());
                dupe.setData(packet.getData());
                return dupe;
        }

	public PacketType getPacketType() {
		return type;
	}

	public void setPacketType(PacketType id) {
		this.type = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String addr) {
		this.address = addr;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Builds the layout pack reads. For example, a TYPE_JOIN packet with a 17-byte address and no
	 * data gives 19 bytes: 0x00, 17, then the address. The length is cast to a byte, so pack
	 * accepts the result only when the address fits in 127 bytes.
	 */
	public byte[] unpack() {
		byte byteId = (byte) type.getIntValue();
		byte[] byteAddr = address.getBytes();
		int lenAddr = byteAddr.length;
		byte byteLenAddr = (byte) lenAddr;
		int lenData = 0;
		if (data != null) {
			lenData = data.length;
		}
		byte[] unpackedData = new byte[1 + 1 + lenAddr + lenData];

		int index = 0;
		unpackedData[index++] = byteId;
		unpackedData[index++] = byteLenAddr;
		System.arraycopy(byteAddr, 0, unpackedData, index, lenAddr);
		index += lenAddr;
		if (data != null) {
			System.arraycopy(data, 0, unpackedData, index, lenData);
		}

		return unpackedData;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Prints this device's address beside the packet's address; payload bytes are shown as
		// text.
		buf.append("My Address [").append(BluetoothController.getDeviceAddress()).append("] ");
		buf.append("Packet Address [").append(this.getAddress()).append("] ");
		buf.append("Type [").append(this.getPacketType()).append("] ");
		if (this.getData() != null) {
			buf.append("Data [").append(new String(this.getData())).append("]");
		} else {
			buf.append("Data [none]");
		}
		return buf.toString();
	}
}
