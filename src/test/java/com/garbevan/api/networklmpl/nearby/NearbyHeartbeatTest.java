/*
 * Checks the SDK's peer timeout: a joined phone sends heartbeats for 10 s and must stay connected,
 * then falls silent and must be dropped, leaving alice as the only peer.
 */
package com.garbevan.api.networklmpl.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garbevan.Garbevan;
import com.garbevan.Peer;
import com.garbevan.api.networklmpl.bluetooth.OtherPhone;
import com.garbevan.api.networklmpl.bluetooth.PacketType;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A peer is kept while its heartbeats come in, and dropped once they stop for 8 s.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyHeartbeatTest {

    @Test
    public void aPhoneThatFallsSilentIsDisconnected() throws Exception {
        LocalMatchPlayer alice = new LocalMatchPlayer("00:11:22:33:44:0A", "alice", "a1a1a1a1a1a1a1a1");
        alice.request("match/set_match_type?match_type=local&guid=m1");
        alice.request("room/create?name=RoomA&max_members=2&lobby_id=3&on_room_update=onRoomUpdate&guid=c1");
        alice.confirmHint();
        final OtherPhone carol = OtherPhone.callIn("00:11:22:33:44:0C", LocalMatchPlayer.listening());
        carol.joinAndStart("carol");
        alice.waitForGame("start", 5000);

        // The end time is fixed once, before polling starts, so the run lasts 10 s however often
        // the condition is called.
        final long beating = System.currentTimeMillis() + 10000;
        LocalMatchPlayer.waitFor("10 s of heartbeats", new Callable<Boolean>() {
            // Starting at 0 makes the first call send a heartbeat at once. After that, one goes
            // out each time a second has passed, checked on every roughly 10 ms poll.
            long next = 0;
            public Boolean call() {
                if (System.currentTimeMillis() > next) {
                    carol.send(PacketType.TYPE_HEARTBEAT, new byte[] { 0x0F, 0x0F });
                    next = System.currentTimeMillis() + 1000;
                }
                return System.currentTimeMillis() > beating;
            }
        }, 11000);
        assertFalse(alice.game.toString(), alice.game.contains("disconnect carol"));

        // The silence starts here, and the 11 s limit is longer than the 8 s the SDK waits before
        // dropping a peer.
        alice.waitForGame("disconnect carol", 11000);
        List<Peer> peers = Garbevan.getGameSession().getPeers();
        assertEquals(1, peers.size());
        assertEquals("alice", peers.get(0).getUser().getUsername());
    }
}
