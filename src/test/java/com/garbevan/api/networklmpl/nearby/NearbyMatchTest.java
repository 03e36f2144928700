/*
 * Runs a full match across two processes. Alice hosts a room in this JVM, and startGuest launches
 * NearbyGuest in a child JVM. The child connects to a loopback ServerSocket, names its Bluetooth
 * address, and is handed to alice's listening socket through RadioLink. The two tests then move in
 * step on game messages: start, hello from each side, bye, and finally alice leaving, which ends
 * bob's process. Every wait fails early with the guest's log if that process exits.
 */
package com.garbevan.api.networklmpl.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.view.View;

import com.garbevan.Garbevan;
import com.garbevan.Session;
import com.garbevan.api.networklmpl.bluetooth.RadioLink;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two players on this machine: alice here, bob (NearbyGuest) in a second process, their phones
 * joined by a loopback radio link.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyMatchTest {

    @Test
    public void aliceHostsBobFindsJoinsAndPlays() throws Exception {
        LocalMatchPlayer alice = new LocalMatchPlayer("00:11:22:33:44:0A", "alice", "a1a1a1a1a1a1a1a1");
        alice.request("match/set_match_type?match_type=local&guid=m1");
        alice.request("room/create?name=RoomA&max_members=2&lobby_id=3&on_room_update=onRoomUpdate&guid=c1");
        alice.confirmHint();
        assertTrue(alice.page.toString(), alice.pageGot("\\\"room_name\\\":\\\"RoomA\\\""));

        // The listening socket must exist before the guest starts, because the answering thread
        // hands the call straight to it.
        final BluetoothServerSocket listening = LocalMatchPlayer.listening();
        // Port 0 picks a free port and the backlog is 1, since only bob's one call is expected.
        final ServerSocket radio = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Process bob = startGuest(radio.getLocalPort());
        Thread answering = new Thread() {
            @Override
            public void run() {
                try {
                    Socket call = radio.accept();
                    // This reads the address NearbyGuest writes with writeUTF before any radio
                    // frames.
                    String caller = new DataInputStream(call.getInputStream()).readUTF();
                    RadioLink.answer(listening, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(caller), call);
                } catch (Exception e) {
                    // A failed answer is only printed, and the test then runs out of time in the
                    // next wait.
                    e.printStackTrace();
                }
            }
        };
        // Marked as a daemon so that a call that never arrives does not keep this JVM alive.
        answering.setDaemon(true);
        answering.start();

        try {
            // The long limit covers the child JVM starting its own Robolectric environment before
            // it can find and join the room.
            waitForGame(alice, "start", bob, 120000);
            // the host's page heard that bob joined: its room lists both players
            assertTrue(alice.page.toString(), alice.page.stream().anyMatch(script -> script.startsWith("javascript:onRoomUpdate(")
                    && script.contains("\"alice\"") && script.contains("\"bob\"")));
            waitForGame(alice, "receive hello from bob from bob", bob, 20000);
            // Bob's test waits for this exact text before it sends "bye".
            Garbevan.getGameSession().send("hello from alice".getBytes(), Session.ConnectionType.Reliable);
            waitForGame(alice, "receive bye from bob", bob, 20000);
            alice.dashboard.setVisibility(View.VISIBLE);
            // Bob's process finishes once its page hears that the room was destroyed, so this step
            // lets the guest exit with code 0.
            alice.request("room/leave?guid=l1");
            LocalMatchPlayer.waitFor("bob to finish", new Callable<Boolean>() {
                public Boolean call() {
                    return !bob.isAlive();
                }
            }, 30000);
            // The guest's log is the failure message, so a nonzero exit shows bob's failure trace.
            assertEquals(guestLog(), 0, bob.exitValue());
        } finally {
            // The process is destroyed and the port closed on every path, so a failed run leaves
            // no guest behind.
            bob.destroy();
            radio.close();
        }
    }

    /** Waits for alice's game to hear the event while bob's process still plays. */
    private static void waitForGame(final LocalMatchPlayer alice, final String event, final Process bob, long millis)
            throws Exception {
        LocalMatchPlayer.waitFor("alice's game to hear " + event, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Checking the process on every poll turns a crashed guest into an immediate
                // failure instead of waiting out the timeout.
                if (!bob.isAlive()) {
                    throw new AssertionError("bob stopped: " + guestLog());
                }
                return alice.game.contains(event);
            }
        }, millis);
    }

    private static File guestLogFile() {
        // The path is relative to the working directory, and the guest's output is written to this
        // file and read back from it.
        return new File("target/nearby-guest.log");
    }

    private static String guestLog() throws Exception {
        return new String(Files.readAllBytes(guestLogFile().toPath()));
    }

    private static Process startGuest(int radioPort) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // Only robolectric.* properties are passed on, so the guest's Robolectric is set up the
        // same way as this one.
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            if (property.getKey().toString().startsWith("robolectric.")) {
                command.add("-D" + property.getKey() + "=" + property.getValue());
            }
        }
        // NearbyGuest reads these three properties for the radio port, alice's address and the
        // room's service UUID.
        command.add("-Dnearby.radio=" + radioPort);
        command.add("-Dnearby.host=00:11:22:33:44:0A");
        command.add("-Dnearby.service=" + NearbyManager.myUUID);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(NearbyGuest.class.getName());
        // Merging stderr into stdout puts the guest's exceptions and printed traces in the one log
        // file.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(guestLogFile()).start();
    }
}
