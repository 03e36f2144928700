package com.garbevan.api.networklmpl.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.garbevan.api.networklmpl.bluetooth.OtherPhone;
import com.garbevan.api.networklmpl.bluetooth.PacketType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bob's phone looks for rooms; dave's phone, played by the test, hosts one and answers with
 * truncated and malformed packets, which bob's phone refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyMalformedPacketTest {
    static final String DAVE = "00:11:22:33:44:0D";

    @Test
    public void truncatedAndMalformedPacketsAreRefused() throws Exception {
        LocalMatchPlayer bob = new LocalMatchPlayer("00:11:22:33:44:0B", "bob", "b0b0b0b0b0b0b0b0");
        bob.request("match/set_match_type?match_type=local&guid=m1");
        bob.request("room/find?lobby_id=3&on_rooms_update=onRoomsUpdate&guid=f1");
        BluetoothDevice host = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DAVE);
        // Dave's end is linked before the broadcasts, so bob's connection to the room's service
        // reaches him.
        OtherPhone dave = OtherPhone.answer(DAVE, host.createRfcommSocketToServiceRecord(NearbyManager.myUUID));
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, host)
                .putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] { new ParcelUuid(NearbyManager.myUUID) }));
        // Bob's phone asks for the room name first.
        dave.expect(PacketType.TYPE_ROOM_NAME, 5000);

        // Room name answers cut short, one with a length byte past the end, and one of no known
        // type: none names a room.
        dave.sendRaw(new byte[] { 0x11 });
        dave.sendRaw(new byte[] { 0x11, 0x11, 'B', 'a', 'd' });
        dave.sendRaw(new byte[] { 0x11, (byte) 0x90, 'B', 'a', 'd' });
        dave.sendRaw(new byte[] { 0x7F, 0x00, 'B', 'a', 'd' });
        // A well-formed answer follows the bad ones, and only it should produce a room.
        dave.send(PacketType.TYPE_ROOM_NAME_ACK, "RoomD".getBytes("UTF-8"));
        bob.waitForPage("onRoomsUpdate", 5000);
        // Exactly one update, so the malformed answers produced none.
        assertEquals(1, scripts(bob, "onRoomsUpdate").size());
        // The room's name serves as its id. Quotes arrive backslash-escaped.
        assertTrue(bob.page.toString(), scripts(bob, "onRoomsUpdate").get(0).contains("[{\\\"id\\\":\\\"RoomD\\\""));

        // A join answer whose room is cut short: bob's phone reports the join failed and does
        // not go on to tell dave it joined.
        bob.request("room/join?room_id=RoomD&on_room_update=onRoomUpdate&guid=j1");
        bob.confirmHint();
        dave.expect(PacketType.TYPE_JOIN, 5000);
        // The JSON breaks off in the middle of the first member.
        dave.send(PacketType.TYPE_JOIN_ACK, "{\"room_max\":2,\"room_min\":2,\"members\":[{\"username\"".getBytes());
        bob.waitForPage("\"j1\"", 5000);
        assertTrue(bob.page.toString(), bob.pageGot("\\\"status\\\":\\\"ng\\\""));
        // Gives bob's phone a second in which a finish-connect would have arrived.
        LocalMatchPlayer.runFor(1000);
        // first() rather than expect, since the check is that nothing came.
        assertNull(dave.first(PacketType.TYPE_FINISH_CONNECT));
    }

    private static List<String> scripts(LocalMatchPlayer player, String part) {
        List<String> found = new ArrayList<String>();
        for (String script : player.page) {
            if (script.contains(part)) {
                found.add(script);
            }
        }
        return found;
    }
}
