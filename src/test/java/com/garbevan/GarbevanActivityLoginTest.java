/*
 * Starts ExampleGameActivity through the server rule and waits for login, as the MainActivity
 * tests do.
 */
package com.garbevan;

import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A GarbevanActivity game starts and logs in the same way as MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GarbevanActivityLoginTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void gameActivityLogsIn() throws Exception {
        ExampleGameActivity activity = GarbevanServerRule.startGame(ExampleGameActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        // The SDK must record the GarbevanActivity subclass itself as its main activity.
        assertSame(activity, GarbevanController.getMainActivity());
    }
}
