/*
 * Plays bob's phone in a second JVM started by NearbyMatchTest, which passes the host address,
 * service UUID and radio port as nearby.* system properties. It connects to alice's process over
 * loopback, fakes discovery of her phone with broadcasts, then drives bob's page and game while
 * alice's test drives hers.
 */
package com.garbevan.api.networklmpl.nearby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.view.View;

import com.garbevan.Garbevan;
import com.garbevan.Session;
import com.garbevan.api.networklmpl.bluetooth.RadioLink;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The second player of NearbyMatchTest, run in a process of its own: bob's phone finds alice's
 * room, joins it, plays, and sees alice leave.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyGuest {
    /**
     * Written to the radio socket so that alice's answering thread can create the calling device
     * from it.
     */
    static final String ADDRESS = "00:11:22:33:44:0B";

    /**
     * Runs only this one test method. Stdout carries the failure traces to the log file
     * NearbyMatchTest reads, and the exit code becomes the exit value it asserts is 0.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(NearbyGuest.class, "joinsTheRoomFound"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void joinsTheRoomFound() throws Exception {
        LocalMatchPlayer bob = new LocalMatchPlayer(ADDRESS, "bob", "b0b0b0b0b0b0b0b0");
        bob.request("match/set_match_type?match_type=local&guid=m1");
        bob.request("room/find?lobby_id=3&on_rooms_update=onRoomsUpdate&guid=f1");

        // The radio: alice's phone is in range and offers the room's service.
        BluetoothDevice host = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(System.getProperty("nearby.host"));
        shadowOf(host).setName("alice's phone");
        UUID service = UUID.fromString(System.getProperty("nearby.service"));
        // nearby.radio is the port of the ServerSocket that alice's process accepts exactly one
        // call on.
        Socket radio = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("nearby.radio"));
        // This must come first on the stream: the host reads the address with readUTF before
        // RadioLink starts exchanging length-prefixed frames on the same connection.
        new DataOutputStream(radio.getOutputStream()).writeUTF(ADDRESS);
        // The service socket is joined to the radio before any broadcast announces the host, so
        // its traffic is already carried when bob's phone connects with it.
        RadioLink.attach(host.createRfcommSocketToServiceRecord(service), radio);
        Context app = RuntimeEnvironment.getApplication();
        // FOUND and then UUID, listing the room's service, stand in for a discovery scan and a
        // service lookup.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, host)
                .putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] { new ParcelUuid(service) }));

        // The 20 s limits allow for the host running in another process.
        bob.waitForPage("onRoomsUpdate", 20000);
        // Page scripts carry the room JSON as an escaped string, so the quotes are matched with
        // backslashes.
        assertTrue(bob.page.toString(), bob.pageGot("\\\"name\\\":\\\"RoomA\\\""));
        bob.request("room/join?room_id=RoomA&on_room_update=onRoomUpdate&guid=j1");
        bob.confirmHint();
        // The callback for the request with guid j1 names it in quotes.
        bob.waitForPage("\"j1\"", 20000);
        assertTrue(bob.page.toString(), bob.pageGot("\\\"room_name\\\":\\\"RoomA\\\""));

        bob.waitForGame("start", 20000);
        Garbevan.getGameSession().send("hello from bob".getBytes(), Session.ConnectionType.Reliable);
        // Alice's reply is recorded with her text first and her username after it.
        bob.waitForGame("receive hello from alice from alice", 20000);

        // Back at the room page after the match; alice then leaves the room.
        bob.dashboard.setVisibility(View.VISIBLE);
        // "bye" is what alice's test waits for before it leaves the room.
        Garbevan.getGameSession().send("bye".getBytes(), Session.ConnectionType.Reliable);
        // Alice's room/leave reaches bob's page as onRoomDestroy, and that ends this test.
        bob.waitForPage("javascript:onRoomDestroy()", 20000);
        System.out.println("bob's game heard " + bob.game);
    }
}
