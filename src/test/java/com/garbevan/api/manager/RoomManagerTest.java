package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanServerRule;
import com.garbevan.InternetMatchPlayer;
import com.garbevan.Membership;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Joining a room through RoomManager: a full or locked room is refused, and neither shows up in
 * the lobby's rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomManagerTest {

    @Rule
    public GarbevanServerRule mServer = new GarbevanServerRule();
    /**
     * The last thing the listener heard, cleared by ask before each request.
     */
    private String mResult;
    private final NullRoomManagerListener mListener = new NullRoomManagerListener() {
        @Override
        public void onRoomFindSuccess(List<InternetRoom> rooms) {
            mResult = "found " + rooms.size();
        }

        @Override
        public void onRoomJoinSuccess(List<Membership> memberships) {
            mResult = "joined " + memberships.size();
        }

        @Override
        public void onFailure(GarbevanError error) {
            mResult = error.subcode;
        }
    };

    @Test
    public void fullOrLockedRoomIsRefused() throws Exception {
        new InternetMatchPlayer().start();
        // Other players, seated by the server itself: x and y fill a room of two, z locks a room of three.
        String full = other("x", "/room/create", "name", "full", "max_members", "2", "lobby_id", "1", "is_public", "true")
                .getJSONObject("room").getString("id");
        other("y", "/room/join", "room", full);
        String locked = other("z", "/room/create", "name", "locked", "max_members", "3", "lobby_id", "1", "is_public", "true")
                .getJSONObject("room").getString("id");
        other("z", "/room/lock", "room", locked);

        RoomManager rooms = GarbevanController.getInstance().getRoomManager();
        // Neither the full room nor the locked one is listed.
        assertEquals("found 0", ask(() -> rooms.find(null, 0, 10, 0, 1, mListener)));
        // A refused join is reported by its subcode.
        assertEquals("room_full", ask(() -> rooms.join(full, mListener)));
        assertEquals("room_locked", ask(() -> rooms.join(locked, mListener)));

        other("z", "/room/unlock", "room", locked);
        // Once unlocked, the room is listed again and can be joined. The two memberships are z's
        // and the player's.
        assertEquals("found 1", ask(() -> rooms.find(null, 0, 10, 0, 1, mListener)));
        assertEquals("joined 2", ask(() -> rooms.join(locked, mListener)));
    }

    /** Makes the request and waits for what the listener hears. */
    private String ask(Runnable request) throws Exception {
        // Cleared first so that an earlier answer is not read as this one.
        mResult = null;
        request.run();
        // Gives up after 10 seconds.
        InternetMatchPlayer.waitFor(() -> mResult != null, 10000);
        return mResult;
    }

    /** A request of another player (session and user named by name), answered by the server. */
    private JSONObject other(String name, String path, String... params) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        // params alternate name and value. An odd count throws on the last name.
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        // The id comes from the name's hashCode, so repeated calls for one name act as the same
        // user. That is why z can lock and then unlock its own room.
        JSONObject user = new JSONObject().put("id", name.hashCode()).put("username", name);
        JSONObject answer = new JSONObject(mServer.server.getMatch().answer(path, "session-" + name, user, p));
        // Every seeding request must succeed. On failure the message is the whole answer.
        assertEquals(answer.toString(), "ok", answer.getString("status"));
        return answer;
    }
}
