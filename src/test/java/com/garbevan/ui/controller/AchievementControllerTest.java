/*
 * Starts the game, waits for the login and the two achievements of the master data, registers the
 * player bunny, unlocks achievement 1 and waits until the server has recorded that unlock. It then
 * builds a dashboard and sends two page requests through PageRequests. A request with only a guid
 * is answered from the device. Adding user=bunny makes the controller ask the server, whose
 * entries carry names. The server answer can show the unlock only because the wait for the server
 * came first.
 */
package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.PlayerSupport;
import com.garbevan.R;
import com.garbevan.ui.parts.DashboardView;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard's achievement request (garbevan:///achievement/unlocks) answered by
 * AchievementController: from the local store, or from the server when a user or game is named.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementControllerTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void unlocksAreAnsweredFromTheDeviceOrTheServer() throws Exception {
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getAchievements().size() == 2);
        PlayerSupport.register("bunny");
        Garbevan.unlockAchievement(1);
        PlayerSupport.waitForServerUnlocks(1);
        WebView page = new DashboardView(activity).findViewById(R.id.WebView01);

        JSONArray local = PageRequests.request(page, "garbevan:///achievement/unlocks?guid=1").getJSONArray("unlocks");
        assertEquals(1, local.length());
        assertEquals(1, local.getJSONObject(0).getInt("id"));
        // The local answer holds only the unlock's id, so a name here would mean the answer had
        // come from the server.
        assertFalse(local.getJSONObject(0).has("name"));

        JSONArray fromServer = PageRequests.request(page, "garbevan:///achievement/unlocks?user=bunny&guid=2")
                .getJSONArray("unlocks");
        assertEquals(1, fromServer.length());
        assertEquals("First hop", fromServer.getJSONObject(0).getString("name"));
    }
}
