package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.TCPBackChannelListener;
import com.garbevan.api.networklmpl.tcp.TCPConnection;
import com.garbevan.ui.parts.RematchDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * An internet match between two players on this machine: this process and a second JVM
 * (InternetMatchOpponent), against the server stand-in on the loopback. The opponent's log goes to
 * target/internet-match-opponent.log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InternetMatchTest {

    @Rule
    public GarbevanServerRule mServer = new GarbevanServerRule();
    private Process mOpponent;
    private PrintWriter mToOpponent;
    private final List<String> mFromOpponent = new CopyOnWriteArrayList<String>();

    @Before
    public void startOpponent() throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Dmatch.endpoint=" + InternalSettings.mEndpointBase,
                "-Dmatch.backChannelPort=" + InternalSettings.mBackChannelPort,
                "-Dmatch.udpPort=" + InternalSettings.mUdpPort,
                "org.junit.runner.JUnitCore", InternetMatchOpponent.class.getName()));
        // Standard error joins standard output, so the one reader below drains both and the
        // opponent does not block on a full pipe.
        mOpponent = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Auto-flush, so each command reaches the opponent at once.
        mToOpponent = new PrintWriter(mOpponent.getOutputStream(), true);
        // Replaced on each start: the second opponent's log overwrites the first's.
        final Writer log = Files.newBufferedWriter(new File("target/internet-match-opponent.log").toPath());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(mOpponent.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    log.write(line + "\n");
                    log.flush();
                    // Only "@@ " lines are reports; every line goes to the log.
                    if (line.startsWith("@@ ")) {
                        mFromOpponent.add(line.substring(3));
                    }
                }
            } catch (Exception e) {
                // the opponent is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stop() throws Exception {
        // Stops the latest opponent; waiting lets it end before the next test.
        mOpponent.destroyForcibly().waitFor();
    }

    @Test
    public void twoPlayersFromRoomToFinishedMatch() throws Exception {
        InternetMatchPlayer a = new InternetMatchPlayer().start();
        a.openLobby(1);
        // max_members=2 makes the room full once B joins; onRoomUpdate is the page callback
        // checked below.
        JSONObject created = a.request("garbevan:///room/create?name=A%27s%20room&max_members=2&lobby_id=1&is_public=true&on_room_update=onRoomUpdate");
        assertEquals("ok", created.getString("status"));
        // Up to 120 s for the second JVM to start Robolectric and log in.
        String b = fromOpponent("ready ", 120000).substring("ready ".length());

        // B finds the room in the lobby and joins: both pair and the match starts.
        toOpponent("join 1");
        a.waitForEvent("start", 60000);
        fromOpponent("event start", 30000);
        // the owner's page heard that B joined: its room lists both players
        assertTrue(RecordingWebView.LOADED.stream().anyMatch(url -> url.startsWith("javascript:onRoomUpdate(")
                && url.contains("\"username\":\"" + a.username() + "\"") && url.contains("\"username\":\"" + b + "\"")));

        // Data both ways, reliable and unreliable.
        for (String text : new String[] { "a1", "a2", "a3" }) {
            Garbevan.getGameSession().send(text.getBytes(), Session.ConnectionType.Reliable);
        }
        Garbevan.getGameSession().send("ua".getBytes(), Session.ConnectionType.Unreliable);
        toOpponent("send reliable b1");
        toOpponent("send unreliable ub");
        a.waitForEvent("receive b1 from " + b, 20000);
        a.waitForEvent("receive ub from " + b, 20000);
        fromOpponent("event receive ua from " + a.username(), 20000);
        // a3 is the last reliable message, so a1 and a2 are in by now.
        fromOpponent("event receive a3 from " + a.username(), 20000);
        List<String> received = new ArrayList<String>();
        for (String line : mFromOpponent) {
            if (line.matches("event receive a\\d from .*")) {
                // Keeps the two characters of the text: "event receive " is 14 long, so this is
                // substring(14, 16).
                received.add(line.substring("event receive ".length(), "event receive a1".length()));
            }
        }
        // Reliable data arrives in send order; ua does not match the pattern.
        assertEquals(Arrays.asList("a1", "a2", "a3"), received);

        // A finishes the match; the grades come back to both.
        GameSet set = new GameSet();
        HashMap<String, Integer> points = new HashMap<String, Integer>();
        points.put(a.username(), 120);
        points.put(b, 20);
        set.setGradePoint(points);
        Garbevan.getGameSession().finishMatch(set);
        a.waitForEvent("finished " + points, 20000);
        // A's grade total is the 120 points it was given.
        InternetMatchPlayer.waitFor(() -> GarbevanController.getInstance().getCurrentUser().getGradeTotal() == 120, 20000);
        assertEquals("Expert", GarbevanController.getInstance().getCurrentUser().getGradeName());
        toOpponent("grade");
        // B's total is its 20 points.
        fromOpponent("grade 20", 20000);

        // Rematch: both are asked and both say yes (the owner first); the match starts again.
        offerRematchAndSayYes();
        toOpponent("answer ok");
        fromOpponent("rematch asked", 30000);
        a.waitForEvent("restart", 30000);
        fromOpponent("event restart", 30000);

        // B stops answering: its heartbeat is lost and A hears of it, once.
        mOpponent.destroyForcibly().waitFor();
        a.waitForEvent("disconnect " + b, 30000);
        // Three more seconds, so a second disconnect report would be counted.
        InternetMatchPlayer.pumpFor(3000);
        assertEquals(1, a.events.stream().filter(e -> e.startsWith("disconnect")).count());
        assertTrue(a.events.toString(), !a.events.toString().contains("failure"));

        // A second opponent, C, joins A's new room in the other lobby and they play. A offers a
        // rematch and says yes, C then leaves: the vote is decided and A, the owner, reopens the room.
        mFromOpponent.clear();
        a.events.clear();
        // Replaces mOpponent and mToOpponent; the first opponent is already gone.
        startOpponent();
        String c = fromOpponent("ready ", 120000).substring("ready ".length());
        a.openLobby(2);
        a.request("garbevan:///room/create?name=A%27s%20room&max_members=2&lobby_id=2&is_public=true");
        String room = GarbevanController.getInstance().getCurrentRoom().getRoomId();
        toOpponent("join 2");
        a.waitForEvent("restart", 60000); // A's game session was not closed since the first match
        fromOpponent("event start", 30000);
        offerRematchAndSayYes();
        toOpponent("answer cancel");
        a.waitForEvent("disconnect " + c, 30000);
        // The room is unlocked again once A has reopened it.
        InternetMatchPlayer.waitFor(() -> !a.request("garbevan:///room/show?room=" + room)
                .getJSONObject("room").getBoolean("is_locked"), 10000);

        // The server ends the back channel normally (end of stream): A's SDK hears of it.
        final List<String> closed = new CopyOnWriteArrayList<String>();
        // Registered only now, so the close below is what it records.
        TCPBackChannel.registerObserver("test", new TCPBackChannelListener() {
            public void onConnect(TCPConnection connection) { }
            public void onDisconnect(String reason) { closed.add(reason); }
            public void onError(String reason) { }
            public void onReceive(String message, TCPConnection connection) { }
        });
        mServer.server.getMatch().stop();
        InternetMatchPlayer.waitFor(() -> closed.contains("end of input stream."), 5000);
    }

    /** A, the owner, offers the opponent a rematch and says yes in its rematch dialog. */
    private void offerRematchAndSayYes() throws Exception {
        // The owner offers the rematch before the opponent is told to.
        GarbevanController.getInstance().waitForRematch();
        toOpponent("rematch");
        InternetMatchPlayer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RematchDialog
                && ShadowDialog.getLatestDialog().isShowing(), 30000);
        ((RematchDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
    }

    private void toOpponent(String command) {
        mToOpponent.println(command);
    }

    /** Waits for the opponent's first report that starts with the text. */
    private String fromOpponent(String start, long timeoutMillis) throws Exception {
        try {
            InternetMatchPlayer.waitFor(() -> mFromOpponent.stream().anyMatch(l -> l.startsWith(start)), timeoutMillis);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + start + "\" from the opponent: " + mFromOpponent);
        }
        // The list only grows until cleared, so an earlier matching report is returned again.
        return mFromOpponent.stream().filter(l -> l.startsWith(start)).findFirst().get();
    }
}
