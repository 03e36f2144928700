package com.garbevan;

import static org.junit.Assert.assertEquals;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Garbevan.postScore in its forms from the program's start, by a registered player: each score is
 * stored at once (latest*ScoreOnLeaderboard read it back in the leaderboard's format) and sent to
 * the server; the leaderboard's sort order keeps the better score, incremental posts add up, and
 * an unknown leaderboard is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PostScoreTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void scoresAreStoredInTheirFormatKeptByTheSortOrderAndSent() throws Exception {
        // One leaderboard per parser format, plus number 6, an integer "max" board used for
        // incremental posts.
        server.server.getGame().set("leaderboards", "["
                + "{\"id\":1,\"name\":\"High score\",\"sort_by\":\"max\",\"parser\":\"integer\"},"
                + "{\"id\":2,\"name\":\"Best time\",\"sort_by\":\"min\",\"parser\":\"elapsed_time_to_the_hundredth_of_a_second\"},"
                + "{\"id\":3,\"name\":\"Distance\",\"sort_by\":\"max\",\"parser\":\"float1\"},"
                + "{\"id\":4,\"name\":\"Coins\",\"sort_by\":\"max\",\"parser\":\"money_whole_numbers\"},"
                + "{\"id\":5,\"name\":\"Savings\",\"sort_by\":\"max\",\"parser\":\"money_two_decimals\"},"
                + "{\"id\":6,\"name\":\"Carrots eaten\",\"sort_by\":\"max\",\"parser\":\"integer\"}]");
        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getLeaderboards().size() == 6);
        // Registered before posting, because a guest's scores stay on the device.
        PlayerSupport.register("bunny");

        // max keeps the higher score, min the lower; a worse score changes nothing
        assertEquals(120, Garbevan.postScore(120, 1));
        // Read without waiting, so the listener must already have been called before postScore
        // returns. It hears the kept 120, not the 80.
        AtomicReference<Object> worse = listen(l -> Garbevan.postScore(80, 1, false, l));
        assertEquals(120L, worse.get());
        assertEquals(120, Garbevan.latestScoreOnLeaderboard(1));
        // Leaderboard 2 keeps the lower time under "min".
        assertEquals(12.34, Garbevan.postTimeScore(12.34, 2), 0.001);
        // 15.5 is worse under "min", so 12.34 stays.
        assertEquals(12.34, Garbevan.postTimeScore(15.5, 2, false), 0.001);
        assertEquals(12.34, Garbevan.latestTimeScoreOnLeaderboard(2), 0.001);

        // the other formats
        assertEquals(3.5f, Garbevan.postFloatScore(3.5f, 3), 0.001f);
        assertEquals(3.5f, Garbevan.latestFloatScoreOnLeaderboard(3), 0.001f);
        assertEquals(500, Garbevan.postMoneyScore(500, 4));
        assertEquals(500, Garbevan.latestMoneyScoreOnLeaderboard(4));
        assertEquals(19.99f, Garbevan.postFloatMoneyScore(19.99f, 5), 0.001f);
        assertEquals(19.99f, Garbevan.latestFloatMoneyScoreOnLeaderboard(5), 0.001f);
        // a money score on a leaderboard of another format is refused
        AtomicReference<Object> wrongFormat = new AtomicReference<Object>();
        // Leaderboard 1 is integer, not money, so the return is 0 and the listener gets a
        // GarbevanError.
        assertEquals(0, Garbevan.postMoneyScore(7, 1, false, new Garbevan.PostMoneyScoreListener() {
            public void onSuccess(long score) {
                wrongFormat.set(score);
            }

            public void onFailure(GarbevanError error) {
                wrongFormat.set(error);
            }
        }));
        // Compares the exact class, so a subclass of GarbevanError would fail.
        assertEquals(GarbevanError.class, wrongFormat.get().getClass());

        // incremental posts add up; a decrease on a "max" leaderboard is refused
        assertEquals(5, Garbevan.postScore(5, 6, true));
        AtomicReference<Object> added = listen(l -> assertEquals(12, Garbevan.postScore(7, 6, true, l)));
        // -3 would lower a "max" board, so it is refused and the total stays 12.
        AtomicReference<Object> decreased = listen(l -> assertEquals(12, Garbevan.postScore(-3, 6, true, l)));
        assertEquals("invalid_incremental", ((GarbevanError) decreased.get()).subcode);
        assertEquals(12, Garbevan.latestScoreOnLeaderboard(6));

        // an unknown leaderboard is refused
        AtomicReference<Object> unknown = listen(l -> assertEquals(-1, Garbevan.postScore(10, 99, false, l)));
        assertEquals("leaderboard_notfound", ((GarbevanError) unknown.get()).subcode);

        // The server holds whole numbers in each format's unit: 12.34 s becomes 1234 hundredths,
        // 3.5 becomes 35 tenths, and 19.99 becomes 1999.
        Map<Integer, Long> expected = new HashMap<Integer, Long>();
        expected.put(1, 120L);
        expected.put(2, 1234L);
        expected.put(3, 35L);
        expected.put(4, 500L);
        expected.put(5, 1999L);
        expected.put(6, 12L);
        PlayerSupport.waitForServerScores(expected);
        // the listener of a sent score hears the server's score
        GarbevanServerRule.waitFor(() -> added.get() != null);
        assertEquals(12L, added.get());

        // postScoreDirectly goes straight to the server
        AtomicReference<Object> direct = listen(l -> Garbevan.postScoreDirectly(200, 1, false, l));
        GarbevanServerRule.waitFor(() -> direct.get() != null);
        assertEquals(200L, direct.get());
        // Read back from the server itself, not from the local store.
        assertEquals(Long.valueOf(200), PlayerSupport.serverScores(1).get(1));
    }

    private interface Post {
        void post(Garbevan.PostScoreListener listener);
    }

    /** Posts with a listener that keeps the score, or the error, that it is given. */
    private static AtomicReference<Object> listen(Post post) {
        // Null means no answer yet; a score or a GarbevanError always replaces it.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        post.post(new Garbevan.PostScoreListener() {
            public void onSuccess(long score) {
                result.set(score);
            }

            public void onFailure(GarbevanError error) {
                result.set(error);
            }
        });
        return result;
    }
}
