/*
 * Gives the tests blocking helpers around the SDK's callback calls: each starts a call, keeps its
 * answer in an atomic holder and waits through GarbevanServerRule.waitFor until the holder is
 * filled. serverScores and serverUnlocks store a failure as a string, so one non-null check covers
 * both outcomes, then turn anything that is not a List into an AssertionError. The two
 * waitForServer methods repeat those reads every 100 ms for up to 20 seconds until the server's
 * answer equals what is expected.
 */
package com.garbevan;

import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.ui.AchievementListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the leaderboard and achievement tests do as the player: register (a guest's scores and
 * unlocks stay on the device) and read the server's scores and unlocks through the SDK.
 */
public class PlayerSupport {

    /** Registers the logged-in guest under a name, as the dashboard's registration does. */
    public static void register(String username) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // Only success sets done; a failed update leaves the wait running.
        GarbevanController.getInstance().updateUserName(username, new NullUserManagerListener() {
            @Override
            public void onUserUpdateSuccess(UserModel user) {
                done.set(true);
            }
        });
        GarbevanServerRule.waitFor(done::get);
    }

    /** The player's scores that the server holds, by leaderboard id (/leaderboard/latests). */
    public static Map<Integer, Long> serverScores(Integer... leaderboardIds) throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        // The varargs ids are copied into an ArrayList for the call.
        Garbevan.fetchLatestLeaderboardsScore(new ArrayList<Integer>(Arrays.asList(leaderboardIds)),
                new Garbevan.FetchLatestLeaderboardsScoreListener() {
                    @Override
                    public void onSuccess(List<Rank> ranks) {
                        answer.set(ranks);
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        // String.valueOf never yields null, even for a null error, so a failure
                        // still ends the wait and then fails the instanceof check.
                        answer.set(String.valueOf(error));
                    }
                });
        GarbevanServerRule.waitFor(() -> answer.get() != null);
        if (!(answer.get() instanceof List)) {
            throw new AssertionError("latests failed: " + answer.get());
        }
        // A leaderboard missing from the answer is missing from the map, as the unscored
        // leaderboard 2 is in LeaderboardFetchTest; a repeated id keeps the last score.
        Map<Integer, Long> scores = new HashMap<Integer, Long>();
        for (Object rank : (List<?>) answer.get()) {
            scores.put(((Rank) rank).getLeaderboardId(), ((Rank) rank).getScore());
        }
        return scores;
    }

    /** Waits until the server holds the expected scores (the SDK sends them in the background). */
    public static void waitForServerScores(Map<Integer, Long> expected) throws Exception {
        // Only the expected ids are asked for, so scores on other leaderboards never affect the
        // comparison, while a missing or different score for an expected id does.
        Integer[] ids = expected.keySet().toArray(new Integer[0]);
        // The 20-second deadline is wall-clock time and is checked only after a failed comparison,
        // so the last read can run past it.
        long end = System.currentTimeMillis() + 20000;
        Map<Integer, Long> scores;
        while (!(scores = serverScores(ids)).equals(expected)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("server has " + scores + ", expected " + expected);
            }
            Thread.sleep(100);
        }
    }

    /** The ids of the player's achievements that the server holds (/achievement/unlocks). */
    public static TreeSet<Integer> serverUnlocks() throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        GarbevanController controller = GarbevanController.getInstance();
        // The game id comes from the current user, so a user must already be logged in.
        controller.getUnlockedAchievements(controller.getCurrentUser().getGameId(), new AchievementListener() {
            @Override
            public void onDidGetUnlockAchievements(String gameId, List<Achievement> achievements, int position) {
                answer.set(achievements);
            }

            @Override
            public void onFailure(GarbevanError error) {
                answer.set(String.valueOf(error));
            }

            @Override
            public void onException(Exception exception) {
                // An exception fills the holder as well, so it ends the wait like a failure.
                answer.set(String.valueOf(exception));
            }
        }, 1);
        GarbevanServerRule.waitFor(() -> answer.get() != null);
        if (!(answer.get() instanceof List)) {
            throw new AssertionError("unlocks failed: " + answer.get());
        }
        // A TreeSet sorts and drops repeated ids, so the comparison ignores order and duplicates.
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (Object achievement : (List<?>) answer.get()) {
            ids.add(((Achievement) achievement).getAchievementId());
        }
        return ids;
    }

    /** Waits until the server holds exactly the expected unlocks. */
    public static void waitForServerUnlocks(Integer... expected) throws Exception {
        // Set equality means an extra unlock on the server keeps the loop going until the
        // deadline, just as a missing one does.
        TreeSet<Integer> wanted = new TreeSet<Integer>(Arrays.asList(expected));
        long end = System.currentTimeMillis() + 20000;
        TreeSet<Integer> unlocks;
        while (!(unlocks = serverUnlocks()).equals(wanted)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("server has " + unlocks + ", expected " + wanted);
            }
            Thread.sleep(100);
        }
    }
}
