package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.api.manager.NullConnectionStatusManagerListener;
import com.garbevan.api.tasks.JsonTask;
import com.garbevan.stub.server.GameServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While the game runs, the SDK touches its session when it has sent nothing for a while; a
 * session that the server has dropped is then lost (the game and the dashboard hear it), and the
 * SDK logs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchLostSessionTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void droppedSessionIsFoundByTheTouch() throws Exception {
        GarbevanServerRule.startGame(MainActivity.class);
        // Waiting for the leaderboards means login and loading are done before the session is
        // dropped.
        GarbevanServerRule.waitFor(() -> Garbevan.getLeaderboards().size() == 2);
        String lost = Garbevan.getSessionId();

        // Starts true; &= turns it false on any false update and keeps it false after the SDK
        // reconnects.
        boolean[] connected = { true };
        GarbevanController.getInstance().getConnectionStatusManager().addTCPStatusListener("test",
                new NullConnectionStatusManagerListener() {
                    @Override
                    public void onConnectionStatusUpdate(boolean isConnected) {
                        connected[0] &= isConnected;
                    }
                });
        // The client learns of this only on its next request, the touch.
        GameServerStandIn.dropSession(lost);
        // Nothing sent for longer than the touch waits for.
        JsonTask.lastHttpRequestTime = 0;

        // The null check is needed: while the session is lost the id can be null, and null would
        // pass the inequality alone.
        GarbevanServerRule.waitFor(() -> Garbevan.getSessionId() != null && !lost.equals(Garbevan.getSessionId()));
        assertNotEquals(lost, Garbevan.getSessionId());
        // The game and the dashboard heard that the session was lost.
        assertFalse(connected[0]);
    }
}
