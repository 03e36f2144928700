package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.garbevan.api.networklmpl.nearby.LocalMatchPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;

/**
 * The other phone's side of a Bluetooth connection, played by the test: its own socket, joined
 * to the SDK's socket by a RadioLink over a loopback socket pair, and an AsyncBluetoothSocket
 * that writes and reads BluetoothPackets on it.
 */
public class OtherPhone implements AsyncBluetoothSocketListener {

    public final String address;
    /** Every packet received, in order. */
    public final List<BluetoothPacket> received = new CopyOnWriteArrayList<BluetoothPacket>();
    private final BluetoothSocket socket;
    private final AsyncBluetoothSocket asyncSocket;
    /**
     * Index into received of the next packet expect looks at. Packets before it are never matched
     * by expect again, though first() still sees them.
     */
    private int taken;

    private OtherPhone(String address, Socket phoneEnd) throws IOException {
        this.address = address;
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        RadioLink.attach(socket, phoneEnd);
        // attach comes first, so the socket's output stream is already the link's when this socket
        // writes.
        asyncSocket = new AsyncBluetoothSocket(socket, this);
    }

    /** This phone connects to the SDK's phone, which listens on server. */
    public static OtherPhone callIn(String address, BluetoothServerSocket server) throws IOException {
        // ends[0] goes to the SDK's side and ends[1] stays with this phone.
        Socket[] ends = loopbackPair();
        // Throws IOException if the SDK has closed its listening socket.
        RadioLink.answer(server, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ends[0]);
        return new OtherPhone(address, ends[1]);
    }

    /** The SDK's phone connects to this one with its socket sdkSocket. */
    public static OtherPhone answer(String address, BluetoothSocket sdkSocket) throws IOException {
        Socket[] ends = loopbackPair();
        RadioLink.attach(sdkSocket, ends[0]);
        return new OtherPhone(address, ends[1]);
    }

    private static Socket[] loopbackPair() throws IOException {
        // Port 0 takes any free port. A backlog of 1 is enough for the single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            Socket one = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            // The connect completes into the backlog before accept runs, so one thread can do
            // both.
            return new Socket[] { one, server.accept() };
        } finally {
            // Closing the listener leaves both connected sockets open.
            server.close();
        }
    }

    public void send(PacketType type, byte[] data) {
        BluetoothPacket packet = new BluetoothPacket();
        packet.setPacketType(type);
        packet.setAddress(address);
        packet.setData(data);
        asyncSocket.send(packet);
    }

    /** Bytes put on the air as they are, not written as a packet. */
    public void sendRaw(byte[] bytes) throws IOException {
        // Skips packet framing, so the SDK's parser gets exactly these bytes. Each call still
        // arrives as one read.
        socket.getOutputStream().write(bytes);
    }

    /** Waits, running the SDK's main looper, for the next packet of the type, skipping others. */
    public BluetoothPacket expect(final PacketType type, long millis) throws Exception {
        final BluetoothPacket[] found = new BluetoothPacket[1];
        LocalMatchPlayer.waitFor("a " + type + " packet", new Callable<Boolean>() {
            public Boolean call() {
                // Resumes where the last expect stopped. Packets of other types passed over here
                // are used up.
                while (found[0] == null && taken < received.size()) {
                    BluetoothPacket packet = received.get(taken++);
                    if (packet.getPacketType() == type) {
                        found[0] = packet;
                    }
                }
                return found[0] != null;
            }
        }, millis);
        // waitFor throws on timeout, so this is never null.
        return found[0];
    }

    /** Joins the room of the SDK's phone as username and plays along until the game starts. */
    public void joinAndStart(String username) throws Exception {
        send(PacketType.TYPE_JOIN, null);
        expect(PacketType.TYPE_JOIN_ACK, 5000);
        send(PacketType.TYPE_FINISH_CONNECT, ("{\"username\":\"" + username + "\"}").getBytes());
        expect(PacketType.TYPE_PAIR, 5000);
        send(PacketType.TYPE_PAIR_ACK, null);
        expect(PacketType.TYPE_GAME_START, 5000);
    }

    /** The first packet of the type received. */
    public BluetoothPacket first(PacketType type) {
        for (BluetoothPacket packet : received) {
            if (packet.getPacketType() == type) {
                return packet;
            }
        }
        // Returns null if no packet of the type has arrived yet. It does not wait.
        return null;
    }

    public void hangUp() {
        asyncSocket.close();
    }

    @Override
    public void onReceive(BluetoothPacket packet) {
        // received is copy-on-write, so the test can iterate it while packets are added.
        received.add(packet);
    }

    @Override
    public void onFailure(Exception e, AsyncBluetoothSocket socket) {
    }
}
