/*
 * Drives one internet peer's reliable connector through an InternetMatchManager whose UDP
 * connection is replaced by a recorder. Each outgoing datagram is unpacked and noted per packet as
 * "data SEQ" or "ack SEQ", and payloads reaching the game session listener are noted as text.
 * Incoming datagrams are built by fromPeer and fed to onReceiveFromPeer, and the tests pump the
 * internet match loop until enough sends are recorded.
 */
package com.garbevan.api.networklmpl.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevan.NullGameSessionListener;
import com.garbevan.Peer;
import com.garbevan.Session;
import com.garbevan.User;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetPeer;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.ByteArrayPool;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reliable delivery of the game session with one peer: what arrives is passed on once and in
 * order, and what is sent goes again until the peer acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReliableConnectorTest {

    private final InternetMatchManager mManager = new InternetMatchManager();
    private final InternetPeer mPeer = new InternetPeer().setUser(new User());
    /** The datagrams sent to the peer: "data SEQ" and "ack SEQ" for each packet in them. */
    private final List<String> mSent = new CopyOnWriteArrayList<String>();
    private final List<String> mReceived = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        UDPConnection connection = new UDPConnection() {
            public void sendUDPPacket(UDPPacket packet, int ttl) {
                sendUDPPacket(packet);
            }

            public void sendUDPPacket(UDPPacket packet) {
                List<P2PPacket> packets = new ArrayList<P2PPacket>();
                // A datagram may carry several P2P packets, and each one is recorded separately,
                // so one send can add more than one entry.
                P2PPacket.blockUnpack(packet.data, packet.length, packets);
                for (P2PPacket p : packets) {
                    // Bit 0 of the flag holds the packet type; anything other than dataAck is
                    // counted as data.
                    mSent.add((P2PPacket.getFlag(p.theFlag, 0) == P2PPacket.dataAck ? "ack " : "data ") + p.sequence);
                }
            }

            public void sendMessageToServer(String message) {
            }

            public String getLocalIPv4() {
                return "127.0.0.1";
            }

            public int getLocalPort() {
                return 40001;
            }
        };
        mPeer.setAddress(InetAddress.getByName("127.0.0.1")).setUdpPort(40002);
        mManager.onAvailable(connection);
        mManager.currentRoom = new InternetRoom(mManager);
        mManager.currentRoom.addPeers(mPeer.getAddress(), mPeer.getUdpPort(), mPeer);
        mPeer.setIsConnecting(true);
        // The loop runs on the recorder, so what the connector sends through it lands in mSent.
        mPeer.getReliableConnector().startLoop(connection);
        mManager.registerGameSessionListener("test", new NullGameSessionListener() {
            @Override
            public void onReceive(Session session, byte[] data, Peer from) {
                mReceived.add(new String(data));
            }
        });
    }

    @Test
    public void arrivalsArePassedOnOnceAndInOrderAndEachIsAcked() throws Exception {
        // For arrivals 1,0,1,3,2,0: 1 waits for 0, and 0 then releases d0 and d1. The second 1 and
        // the last 0 are repeats. 3 waits for 2, which releases d2 and d3. Each of the six still
        // gets its own ack, in arrival order.
        for (int sequence : new int[] { 1, 0, 1, 3, 2, 0 }) {
            mManager.onReceiveFromPeer(fromPeer(sequence, P2PPacket.dataData), null);
        }
        waitForSent(6);
        assertEquals(Arrays.asList("d0", "d1", "d2", "d3"), mReceived);
        assertEquals(Arrays.asList("ack 1", "ack 0", "ack 1", "ack 3", "ack 2", "ack 0"), mSent);
    }

    @Test
    public void sentDataGoesAgainUntilAcked() throws Exception {
        mManager.sendWithType("hello".getBytes(), mPeer, Session.ConnectionType.Reliable);
        waitForSent(2);
        // Before any ack, the first reliable packet (sequence 0) is sent at least twice, and
        // nothing else is sent.
        assertTrue(mSent.toString(), mSent.size() >= 2 && mSent.stream().allMatch("data 0"::equals));

        mManager.onReceiveFromPeer(fromPeer(0, P2PPacket.dataAck), null);
        int sent = mSent.size();
        // Two seconds of pumping after the ack of 0 must add no datagram, which shows the
        // resending has stopped.
        pumpFor(2000);
        assertEquals(sent, mSent.size());
    }

    /** A datagram from the peer holding one reliable packet of the given sequence and type. */
    private UDPPacket fromPeer(int sequence, int type) {
        // The payload is "d" plus the sequence, so the first test can tell which packet reached
        // the listener.
        P2PPacket p = UDPControllerUtil.CreateReliableDataPacket(("d" + sequence).getBytes(), mPeer.getAddress(), mPeer.getUdpPort());
        p.sequence = sequence;
        p.theFlag = P2PPacket.setFlag(p.theFlag, type, 0);
        UDPPacket packet = new UDPPacket();
        packet.ipv4 = mPeer.getAddress();
        packet.port = mPeer.getUdpPort();
        ByteBuffer buffer = ByteArrayPool.getByteBuffer(packet.data);
        p.pack(buffer);
        // pack writes into packet.data through the buffer, so the buffer's position afterwards is
        // the datagram's length.
        packet.length = buffer.position();
        return packet;
    }

    private void waitForSent(int count) throws Exception {
        // Gives up after five seconds without failing, so the assertions that follow report what
        // was actually sent.
        for (long end = System.currentTimeMillis() + 5000; mSent.size() < count && System.currentTimeMillis() < end; ) {
            pumpFor(20);
        }
    }

    private static void pumpFor(long millis) throws InterruptedException {
        com.garbevan.InternetMatchPlayer.pumpFor(millis);
    }
}
