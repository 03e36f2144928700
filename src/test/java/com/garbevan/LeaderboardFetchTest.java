/*
 * Seeds two other players on leaderboard 1 (500 and 50), starts the game, registers as bunny,
 * posts 120 and waits until the server holds it before any fetch. Each fetch goes through await,
 * which hands a fresh AtomicReference to a listener and polls until it holds a Rank, a list or a
 * GarbevanError; the casts that follow fail the test if an error came back. The ranks and lists
 * expected all follow from the three scores 500, 120 and 50.
 */
package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The leaderboards from master data, and the player's ranks and the score lists from the server,
 * among other players' scores.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardFetchTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void ranksAndScoresComeFromTheServer() throws Exception {
        server.server.addPlayerWithScore("hopper", 1, 500);
        server.server.addPlayerWithScore("tortoise", 1, 50);
        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getLeaderboards().size() == 2);
        PlayerSupport.register("bunny");
        Garbevan.postScore(120, 1);
        // postScore sends in the background; without this wait the fetches could see the server
        // before the score arrives.
        PlayerSupport.waitForServerScores(Collections.singletonMap(1, 120L));

        List<Leaderboard> leaderboards = Garbevan.getLeaderboards();
        assertEquals(1, leaderboards.get(0).getLeaderboardId());
        assertEquals("max", leaderboards.get(0).getSortBy());
        assertEquals(LeaderboardFormat.LeaderboardFormatElaspedTimeToSecond, leaderboards.get(1).getFormat());

        Rank rank = (Rank) await(result -> Garbevan.fetchRankOnLeaderboard(1, rankListener(result)));
        // 120 falls between 500 and 50, so rank 2 of a total of 3.
        assertEquals(2, rank.getRank());
        assertEquals(3, rank.getTotal());
        assertEquals(120, rank.getScore());
        assertEquals("bunny", rank.getUser().getUsername());
        Rank today = (Rank) await(result -> Garbevan.fetchRankOnLeaderboard(1, "daily", rankListener(result)));
        // The seeded scores count within the day too, so bunny is second again.
        assertEquals(2, today.getRank());

        List<?> ranks = (List<?>) await(result -> Garbevan.fetchAllLeaderboardsRank(
                new Garbevan.FetchRankOnAllLeaderboardListener() {
                    public void onSuccess(List<Rank> ranks) {
                        result.set(ranks);
                    }

                    public void onFailure(GarbevanError error) {
                        result.set(error);
                    }
                }));
        // One Rank per leaderboard, in leaderboard order.
        assertEquals(2, ranks.size());
        assertTrue(((Rank) ranks.get(0)).isRanked());
        assertEquals(1, ((Rank) ranks.get(0)).getLeaderboardId());
        // no score on the time leaderboard yet
        assertFalse(((Rank) ranks.get(1)).isRanked());

        // Offset 0, limit 10 returns all three, highest first as sort_by max orders them.
        assertEquals(Arrays.asList("hopper 500", "bunny 120", "tortoise 50"), scores(0, 10));
        // Offset 1 skips hopper and limit 1 stops after the next entry.
        assertEquals(Arrays.asList("bunny 120"), scores(1, 1));

        // Both ids are asked for, but only leaderboard 1 has a score, so the map has one entry.
        assertEquals(Collections.singletonMap(1, 120L), PlayerSupport.serverScores(1, 2));
    }

    /**
     * Formats each Rank as "username score"; an error in the holder makes the cast to List throw,
     * failing the test.
     */
    private static List<String> scores(int offset, int limit) throws Exception {
        List<?> ranks = (List<?>) await(result -> Garbevan.fetchScoresOnLeaderboard(1, offset, limit,
                new Garbevan.FetchScoresOnLeaderboardListener() {
                    public void onSuccess(List<Rank> scores) {
                        result.set(scores);
                    }

                    public void onFailure(GarbevanError error) {
                        result.set(error);
                    }
                }));
        List<String> scores = new ArrayList<String>();
        for (Object rank : ranks) {
            scores.add(((Rank) rank).getUser().getUsername() + " " + ((Rank) rank).getScore());
        }
        return scores;
    }

    /**
     * Success and failure both fill the one reference, so await stops on either.
     */
    private static Garbevan.FetchRankOnLeaderboardListener rankListener(final AtomicReference<Object> result) {
        return new Garbevan.FetchRankOnLeaderboardListener() {
            public void onSuccess(Rank rank) {
                result.set(rank);
            }

            public void onFailure(GarbevanError error) {
                result.set(error);
            }
        };
    }

    /**
     * Lets await create and own the holder while each caller wires it to its own listener.
     */
    private interface Call {
        void call(AtomicReference<Object> result);
    }

    /** Makes the call and waits for what its listener is given. */
    private static Object await(Call call) throws Exception {
        // The holder exists before the call, so a listener answering during the call still lands
        // in it.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        call.call(result);
        GarbevanServerRule.waitFor(() -> result.get() != null);
        return result.get();
    }
}
