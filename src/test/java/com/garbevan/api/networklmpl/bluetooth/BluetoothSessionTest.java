/*
 * Runs a host phone through the SDK and a joining phone as a test double, and checks that the room
 * name, join, member report, game data and heartbeat pass between them. Alice is driven through
 * LocalMatchPlayer's page requests, with the match type set to local before the room is created.
 * Carol speaks raw BluetoothPackets through OtherPhone, which RadioLink connects to alice's
 * listening socket. Carol can only call in once alice's accept thread exists, which is after both
 * pairing hints are confirmed.
 */
package com.garbevan.api.networklmpl.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.garbevan.Garbevan;
import com.garbevan.Session;
import com.garbevan.api.networklmpl.nearby.LocalMatchPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alice's phone hosts a room; carol's phone, played by the test, joins it over Bluetooth and
 * they play.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSessionTest {

    @Test
    public void aPhoneJoinsTheRoomAndTheyPlay() throws Exception {
        LocalMatchPlayer alice = new LocalMatchPlayer("00:11:22:33:44:0A", "alice", "a1a1a1a1a1a1a1a1");
        alice.request("match/set_match_type?match_type=local&guid=m1");
        alice.request("room/create?name=RoomA&max_members=2&lobby_id=3&on_room_update=onRoomUpdate&guid=c1");
        alice.confirmHint();
        // The answer to the request to be discoverable, by request code 300, creates the room.
        shadowOf(alice.activity).callOnActivityResult(300, Activity.RESULT_OK, null);
        alice.confirmHint();

        // listening() polls for the accept thread for up to 5 s, and RadioLink.answer throws
        // IOException if that server socket is already closed.
        OtherPhone carol = OtherPhone.callIn("00:11:22:33:44:0C", LocalMatchPlayer.listening());
        carol.send(PacketType.TYPE_ROOM_NAME, null);
        // expect() skips packets of other types and moves carol's read cursor past them, so each
        // later expect only sees newer packets.
        assertEquals("RoomA", new String(carol.expect(PacketType.TYPE_ROOM_NAME_ACK, 5000).getData(), "UTF-8"));
        carol.joinAndStart("carol");
        // first() scans every received packet from the start and ignores expect's cursor, so it
        // still finds the JOIN_ACK that joinAndStart already consumed.
        JSONObject room = new JSONObject(new String(carol.first(PacketType.TYPE_JOIN_ACK).getData()));
        assertEquals(2, room.getInt("room_max"));
        assertEquals("alice", room.getJSONArray("members").getJSONObject(0).getString("username"));
        JSONArray members = new JSONObject(new String(carol.first(PacketType.TYPE_REPORT).getData())).getJSONArray("members");
        // Building a JSONArray from the two names checks their order as well: alice at index 0,
        // carol at index 1.
        assertEquals("[\"alice\",\"carol\"]", new JSONArray().put(members.getJSONObject(0).getString("username"))
                .put(members.getJSONObject(1).getString("username")).toString());

        alice.waitForGame("start", 5000);
        carol.send(PacketType.TYPE_DATA, "hi alice".getBytes());
        // The listener records data as "receive <text> from <username>", here the text carol sent
        // and carol's name.
        alice.waitForGame("receive hi alice from carol", 5000);
        Garbevan.getGameSession().send("hi carol".getBytes(), Session.ConnectionType.Reliable);
        // The cursor is already past GAME_START, so this waits for the next DATA packet, the one
        // alice just sent.
        assertEquals("hi carol", new String(carol.expect(PacketType.TYPE_DATA, 5000).getData()));
        carol.expect(PacketType.TYPE_HEARTBEAT, 5000);
    }
}
