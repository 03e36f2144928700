/*
 * Drives a switch to another registered account through GarbevanController.switchUserByGarbevan
 * against the server that the rule runs. A listener set on the controller collects switch and
 * failure events into one list, while a per-call listener catches the refusal of a wrong password.
 * The test records the current user id and session id, checks that an empty name and a wrong
 * password leave both unchanged, and checks that the right password makes bob current in both the
 * controller and the Garbevan facade.
 */
package com.garbevan;

import static org.junit.Assert.assertEquals;

import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.stub.server.GameServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.quatenor.usacolle.MainActivity;

/**
 * Switching the player's account with a registered user's name and password
 * (/session/create_by_password): the game hears of the new user; a wrong password or an empty
 * name keeps the current user and session.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchUserTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void switchesOnlyWithTheRightPassword() throws Exception {
        // addUser returns the new user's id, which the last assertions compare with the current
        // user after the switch.
        int bob = server.server.addUser("bob", "bob-pass");
        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        GarbevanController controller = GarbevanController.getInstance();
        final List<String> heard = new ArrayList<String>();
        // The controller-wide listener records onSwitchUser as "switched to <name>" and each
        // onFailure as its error code, so both kinds of event land in one ordered list.
        controller.setGarbevanListener(new NullGarbevanListener() {
            @Override
            public void onSwitchUser(User user) {
                heard.add("switched to " + user.getUsername());
            }

            @Override
            public void onFailure(GarbevanError error) {
                heard.add(error.code);
            }
        });
        // Taken before any switch attempt, so the refused attempts below can be shown to leave the
        // user and the session as they were.
        int me = controller.getCurrentUser().getUserId();
        String session = Garbevan.getSessionId();

        // An empty name is refused before anything is sent.
        GameServerStandIn.refuseNextLogins(1);
        controller.switchUserByGarbevan("", "bob-pass", new NullSessionManagerListener());
        // The list is read at once with no wait, so the missing_parameter failure reaches the
        // controller listener before switchUserByGarbevan returns.
        assertEquals("missing_parameter", heard.get(0));
        assertEquals(1, GameServerStandIn.loginsToRefuse());
        // Cleared so that the next, real requests are not refused by the leftover probe.
        GameServerStandIn.refuseNextLogins(0);

        // A one-element array lets the anonymous listener hand the error back to the test thread.
        final GarbevanError[] refused = new GarbevanError[1];
        controller.switchUserByGarbevan("bob", "wrong", new NullSessionManagerListener() {
            @Override
            public void onFailure(GarbevanError error) {
                refused[0] = error;
            }
        });
        GarbevanServerRule.waitFor(() -> refused[0] != null);
        assertEquals("invalid_credentials", refused[0].code);
        assertEquals(me, controller.getCurrentUser().getUserId());
        assertEquals(session, Garbevan.getSessionId());

        controller.switchUserByGarbevan("bob", "bob-pass", new NullSessionManagerListener());
        // The right password switches asynchronously, so the test waits until the controller
        // listener has heard the new user's name.
        GarbevanServerRule.waitFor(() -> heard.contains("switched to bob"));
        assertEquals(bob, controller.getCurrentUser().getUserId());
        assertEquals(bob, Garbevan.getCurrentUser().getUserId());
    }
}
