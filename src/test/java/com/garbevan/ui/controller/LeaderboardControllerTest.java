/*
 * Seeds the server with the player hopper scoring 500 on leaderboard 1, logs in, registers bunny
 * and posts 120 to the same leaderboard, then waits until the server holds that score. The
 * dashboard's scores request then lists both scores with hopper first. Its ranks request for bunny
 * answers rank 2 and carries the 120 score. PageRequests sends each URL and matches the answer by
 * the guid at the URL's end.
 */
package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.PlayerSupport;
import com.garbevan.R;
import com.garbevan.ui.parts.DashboardView;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The dashboard's leaderboard requests (garbevan:///leaderboard/...) answered by
 * LeaderboardController to the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardControllerTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void scoresAndRanksAreAnsweredToThePage() throws Exception {
        server.server.addPlayerWithScore("hopper", 1, 500);
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getLeaderboards().size() == 2);
        PlayerSupport.register("bunny");
        Garbevan.postScore(120, 1);
        // Without this wait for the server to record 120, the page requests could be answered
        // before bunny's score exists.
        PlayerSupport.waitForServerScores(Collections.singletonMap(1, 120L));
        WebView page = new DashboardView(activity).findViewById(R.id.WebView01);

        JSONObject scores = PageRequests.request(page, "garbevan:///leaderboard/scores?leaderboard=1&period=forever&offset=0&limit=10&guid=1");
        JSONArray list = scores.getJSONArray("scores");
        assertEquals(2, list.length());
        // The forever scores come highest first: 500 is listed before 120.
        assertEquals("hopper", list.getJSONObject(0).getJSONObject("user").getString("username"));
        assertEquals(120, list.getJSONObject(1).getLong("value"));

        JSONObject ranks = PageRequests.request(page, "garbevan:///leaderboard/ranks?leaderboards=1&user=bunny&period=forever&guid=2");
        assertEquals("ok", ranks.getString("status"));
        JSONObject rank = ranks.getJSONArray("ranks").getJSONObject(0);
        // Rank 2 follows from that order, because hopper's 500 comes before bunny's 120.
        assertEquals(2, rank.getInt("value"));
        assertEquals(120, rank.getJSONObject("score").getLong("value"));
    }
}
