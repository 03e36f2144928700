/*
 * Exercises AsyncUdpSocket and two native calls on the host. Two sockets get their ports from a
 * first dummy send, then exchange datagrams over loopback; each listener queues the source
 * address, port and text it receives. A second test checks the native symlink call, and checks
 * that the native MAC address matches one found through NetworkInterface.
 */
package com.garbevan.api.networklmpl.udp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevan.api.jni.Native;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The UDP socket of internet match over the native library libplugins.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncUdpSocketTest {

    /**
     * Turns each callback into one queued string, either "host:port text" or "failed" with the
     * exception, so tests can poll in arrival order with a timeout.
     */
    static class Received implements AsyncUdpSocketListener {
        final LinkedBlockingQueue<String> packets = new LinkedBlockingQueue<String>();

        @Override
        public void onReceive(UDPPacket packet, AsyncUdpSocket socket) {
            packets.add(packet.ipv4.getHostAddress() + ":" + packet.port + " "
                    + new String(packet.data, 0, packet.length));
        }

        @Override
        public void onFaild(Exception exp, AsyncUdpSocket socket) {
            packets.add("failed " + exp);
        }
    }

    @Test
    public void datagramsTravelBetweenTwoSocketsWithTheirSourceAddress() throws Exception {
        Received toA = new Received();
        Received toB = new Received();
        AsyncUdpSocket a = new AsyncUdpSocket(toA);
        AsyncUdpSocket b = new AsyncUdpSocket(toB);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        // An unbound socket gets its port with its first datagram, as the SDK's dummy send does.
        assertEquals(0, b.getPort());
        // Port 9 on loopback only serves to bind the sockets; what becomes of these datagrams is
        // not checked.
        b.sendDummy("127.0.0.1", 9);
        a.sendDummy("127.0.0.1", 9);
        // Polls every 10 ms, for up to two seconds, until both sockets report a port.
        for (long end = System.currentTimeMillis() + 2000; (a.getPort() == 0 || b.getPort() == 0)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(a.getPort() > 0 && b.getPort() > 0);
        // A socket bound by sending reports the wildcard address, not the loopback address it sent
        // to.
        assertEquals("0.0.0.0", a.getHost());

        a.send("hello b", loopback, b.getPort(), 3);
        // Only the first 3 of the 4 bytes go out, so b receives "one", not "onex".
        a.send(new byte[] { 'o', 'n', 'e', 'x' }, 3, loopback, b.getPort());
        // The port reported is a's own bound port, so the source travels with each datagram; the
        // two datagrams are expected in the order they were sent.
        assertEquals("127.0.0.1:" + a.getPort() + " hello b", toB.packets.poll(2, TimeUnit.SECONDS));
        assertEquals("127.0.0.1:" + a.getPort() + " one", toB.packets.poll(2, TimeUnit.SECONDS));

        b.send("hello a", loopback, a.getPort());
        assertEquals("127.0.0.1:" + b.getPort() + " hello a", toA.packets.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void symlinkAndMacAddress() throws Exception {
        File dir = Files.createTempDirectory("plugins").toFile();
        File target = new File(dir, "target");
        File link = new File(dir, "link");
        // The target need not exist: the link is made to its path, which readSymbolicLink gives
        // back unchanged.
        assertEquals(0, Native.CreateSymLinkJNI(target.getPath(), link.getPath()));
        assertEquals(target.getPath(), Files.readSymbolicLink(link.toPath()).toString());
        // A second call for a link that already exists returns -1.
        assertEquals(-1, Native.CreateSymLinkJNI(target.getPath(), link.getPath()));

        // The MAC address of an interface that is up and not loopback, or null when none has one.
        List<String> macs = new ArrayList<String>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] hw = nif.getHardwareAddress();
            // An address counts only if its interface is up and not loopback and its hardware
            // address is six bytes and not all zero. It is formatted as lowercase hex pairs.
            if (nif.isUp() && !nif.isLoopback() && hw != null && hw.length == 6 && !java.util.Arrays.equals(hw, new byte[6])) {
                macs.add(String.format("%02x:%02x:%02x:%02x:%02x:%02x", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]));
            }
        }
        String mac = Native.GetMacAddress();
        assertTrue(mac + " in " + macs, mac == null ? macs.isEmpty() : macs.contains(mac));
    }
}
