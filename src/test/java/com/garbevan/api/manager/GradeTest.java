/*
 * Logs in MainActivity's game, registers a player and checks the grade fields given by the login
 * and by master data, then plays matches in one room through RoomManager and MatchManager. Each
 * finish sends a GameSet with the player's grade point change and a score map, and the first user
 * of the finished Match shows the new running total and grade name. Totals add up across finishes:
 * 0 + 120 = 120, 120 - 30 = 90, 90 + 20 = 110, and the name follows the total against the Expert
 * grade's 100 points, going down as well as up.
 */
package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevan.GameSet;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.Grade;
import com.garbevan.Match;
import com.garbevan.PlayerSupport;
import com.garbevan.User;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The player's grade from the login (the enrollment's grade status) and the game's grades from
 * master data; a finished match (MatchManager.finish with the game's GameSet) moves the grade
 * points up and down, and the answer carries each player's new grade.
 */
@RunWith(RobolectricTestRunner.class)
public class GradeTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void finishedMatchMovesTheGrade() throws Exception {
        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanController controller = GarbevanController.getInstance();
        // Both the login and the two master grades are waited for, since the assertions below read
        // both.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && controller.getMasterManager().getGrades().size() == 2);
        // register names the player "bunny", the key of the grade point and score maps sent at
        // each finish.
        PlayerSupport.register("bunny");
        User me = Garbevan.getCurrentUser();
        assertTrue(me.isGradeEnabled());
        assertEquals("Rookie", me.getGradeName());
        assertEquals(0, me.getGradeTotal());
        // The second master grade is Expert at 100 points, the bar the totals below are measured
        // against.
        Grade expert = controller.getMasterManager().getGrades().get(1);
        assertEquals("Expert", expert.getName());
        assertEquals(100, expert.getPoint());

        // One room is reused for all three matches; each finish call starts a fresh match in it
        // first.
        String room = createRoom();
        // 0 + 120 = 120, at or above Expert's 100 points, so the name becomes Expert.
        User after = finish(room, 120);
        assertEquals("bunny", after.getUsername());
        assertEquals(120, after.getGradeTotal());
        assertEquals("Expert", after.getGradeName());

        // 120 - 30 = 90, below 100, so the player drops back to Rookie.
        after = finish(room, -30);
        assertEquals(90, after.getGradeTotal());
        assertEquals("Rookie", after.getGradeName());

        // A player missing from a non-empty score map is sent a zero score; the finish still goes out.
        HashMap<String, Long> othersOnly = new HashMap<String, Long>();
        othersOnly.put("someone-else", 3L);
        after = finish(room, 20, othersOnly);
        // 90 + 20 = 110: the grade point change is applied even though the player's own score was
        // absent from the map.
        assertEquals(110, after.getGradeTotal());
        assertEquals("Expert", after.getGradeName());
    }

    /**
     * Creates a room through RoomManager and waits until the create callback hands back its id.
     */
    private static String createRoom() throws Exception {
        // The AtomicReference carries the id from the callback thread to the waiting test thread.
        final AtomicReference<String> room = new AtomicReference<String>();
        GarbevanController.getInstance().getRoomManager().create(true, 2, "grades", "all", 1,
                new NullRoomManagerListener() {
                    @Override
                    public void onRoomCreateSuccess(InternetMatchManager.InternetRoom createdRoom) {
                        room.set(createdRoom.getRoomId());
                    }
                });
        GarbevanServerRule.waitFor(() -> room.get() != null);
        return room.get();
    }

    /** Starts a match in the room and finishes it with the player's grade point change. */
    private static User finish(String room, int points) throws Exception {
        // The player's own score is 3; only the grade point change differs between finishes.
        HashMap<String, Long> scores = new HashMap<String, Long>();
        scores.put("bunny", 3L);
        return finish(room, points, scores);
    }

    private static User finish(String room, int points, HashMap<String, Long> scores) throws Exception {
        // A match must be started in the room before it can be finished, so the finish waits for
        // the start callback.
        MatchManager matches = GarbevanController.getInstance().getMatchManager();
        final AtomicReference<Match> started = new AtomicReference<Match>();
        matches.start(room, new NullMatchManagerListener() {
            @Override
            public void onMatchStartSuccess(Match match) {
                started.set(match);
            }
        });
        GarbevanServerRule.waitFor(() -> started.get() != null);
        GameSet set = new GameSet();
        HashMap<String, Integer> gradePoints = new HashMap<String, Integer>();
        gradePoints.put("bunny", points);
        // Grade points and scores are both keyed by username, so "bunny" must match the name
        // registered above.
        set.setGradePoint(gradePoints);
        set.setMatchScore(scores);
        final AtomicReference<Match> finished = new AtomicReference<Match>();
        matches.finish(room, set, new NullMatchManagerListener() {
            @Override
            public void onMatchFinishSuccess(Match match) {
                finished.set(match);
            }
        });
        GarbevanServerRule.waitFor(() -> finished.get() != null);
        // The first user of the finished match is read as the player; the first call checks that
        // it is bunny.
        return finished.get().getUsers().get(0);
    }
}
