package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevan.GameSet;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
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
import java.util.List;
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
        server.server.addPlayerWithScore("hopper", 1, 10);
        GarbevanServerRule.startGame(MainActivity.class);
        GarbevanController controller = GarbevanController.getInstance();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && controller.getMasterManager().getGrades().size() == 2);
        PlayerSupport.register("bunny");
        User me = Garbevan.getCurrentUser();
        assertTrue(me.isGradeEnabled());
        assertEquals("Rookie", me.getGradeName());
        assertEquals(0, me.getGradeTotal());
        Grade expert = controller.getMasterManager().getGrades().get(1);
        assertEquals("Expert", expert.getName());
        assertEquals(100, expert.getPoint());

        List<User> users = finish(120, 10);
        assertEquals("bunny", users.get(0).getUsername());
        assertEquals(120, users.get(0).getGradeTotal());
        assertEquals("Expert", users.get(0).getGradeName());
        assertEquals(10, users.get(1).getGradeTotal());

        users = finish(-30, 5);
        assertEquals(90, users.get(0).getGradeTotal());
        assertEquals("Rookie", users.get(0).getGradeName());
    }

    /** Finishes a match of bunny and hopper with their grade point changes, as the room does. */
    private static List<User> finish(int mine, int hoppers) throws Exception {
        GameSet set = new GameSet();
        HashMap<String, Integer> points = new HashMap<String, Integer>();
        points.put("bunny", mine);
        points.put("hopper", hoppers);
        HashMap<String, Long> scores = new HashMap<String, Long>();
        scores.put("bunny", 3L);
        scores.put("hopper", 1L);
        set.setGradePoint(points);
        set.setMatchScore(scores);
        final AtomicReference<Match> finished = new AtomicReference<Match>();
        GarbevanController.getInstance().getMatchManager().finish("room1", set, new NullMatchManagerListener() {
            @Override
            public void onMatchFinishSuccess(Match match) {
                finished.set(match);
            }
        });
        GarbevanServerRule.waitFor(() -> finished.get() != null);
        List<User> users = finished.get().getUsers();
        if (!users.get(0).getUsername().equals("bunny")) {
            users.add(users.remove(0));
        }
        return users;
    }
}
