/*
 * Checks that a second room made by the same player is the one a newly calling phone reaches.
 * Alice creates RoomA, leaves it and creates RoomB, then carol connects and asks for the room
 * name.
 */
package com.garbevan.api.networklmpl.nearby;

import static org.junit.Assert.assertEquals;

import com.garbevan.api.networklmpl.bluetooth.OtherPhone;
import com.garbevan.api.networklmpl.bluetooth.PacketType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A room created after the last one was left is open to phones again.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyRoomAgainTest {

    @Test
    public void aPhoneReachesTheNextRoom() throws Exception {
        LocalMatchPlayer alice = new LocalMatchPlayer("00:11:22:33:44:0A", "alice", "a1a1a1a1a1a1a1a1");
        alice.request("match/set_match_type?match_type=local&guid=m1");
        alice.request("room/create?name=RoomA&max_members=2&lobby_id=3&on_room_update=onRoomUpdate&guid=c1");
        alice.confirmHint();
        alice.request("room/leave?guid=l1");
        alice.request("room/create?name=RoomB&max_members=2&lobby_id=3&on_room_update=onRoomUpdate&guid=c2");
        alice.confirmHint();

        // carol connects to the address that LocalMatchPlayer.listening() gives, under a device
        // address of its own.
        OtherPhone carol = OtherPhone.callIn("00:11:22:33:44:0C", LocalMatchPlayer.listening());
        carol.send(PacketType.TYPE_ROOM_NAME, null);
        // The room name comes back as the ack's data in UTF-8, and expect is given 5000 as its
        // wait. Getting RoomB rather than RoomA shows the call reached the room created last.
        assertEquals("RoomB", new String(carol.expect(PacketType.TYPE_ROOM_NAME_ACK, 5000).getData(), "UTF-8"));
    }
}
