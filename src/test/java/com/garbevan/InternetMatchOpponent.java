package com.garbevan;

import com.garbevan.ui.parts.RematchDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The second player of InternetMatchTest, run in a second JVM as on a second device (by
 * JUnitCore, not by the build's test run). It takes commands on standard input and reports on
 * standard output, in lines starting with "@@ ": "ready USERNAME", "event E" for each game session
 * event, "joined ANSWER", "rematch asked", "grade N".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InternetMatchOpponent {

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        // InternetMatchTest passes all three as system properties; a missing port cannot be
        // unboxed to int.
        InternetMatchPlayer.pointAt(System.getProperty("match.endpoint"),
                Integer.getInteger("match.backChannelPort"), Integer.getInteger("match.udpPort"));
        final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
        // Standard input is read on its own thread so the loop below keeps pumping between
        // commands.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (Exception e) {
                // standard input closed
            }
            // End of input, or a failed read, ends the loop below.
            commands.add("quit");
        });
        // A daemon, so a blocked read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        final InternetMatchPlayer me = new InternetMatchPlayer().start();
        me.openLobby(1);
        // InternetMatchTest waits for this line before sending any command.
        report("ready " + me.username());
        int reported = 0;
        // poll does not block: with no command the loop still pumps and reports new events, about
        // every 20 ms.
        for (String command; !"quit".equals(command = commands.poll()); ) {
            InternetMatchPlayer.pump();
            // reported counts the events already sent, so each goes out once and in order.
            for (; reported < me.events.size(); reported++) {
                report("event " + me.events.get(reported));
            }
            if (command == null) {
                continue;
            }
            String[] words = command.split(" ");
            switch (words[0]) {
            case "join": // join the first room found in the lobby
                JSONObject found = me.request("garbevan:///room/find?lobby_id=" + words[1] + "&limit=10");
                // words[1] is the lobby id; the first room found is taken.
                String room = found.getJSONArray("rooms").getJSONObject(0).getString("id");
                me.request("garbevan:///room/show?room=" + room);
                report("joined " + me.request("garbevan:///room/join?room_id=" + room));
                break;
            case "send": // send reliable|unreliable TEXT
                Garbevan.getGameSession().send(words[2].getBytes(),
                        words[1].equals("reliable") ? Session.ConnectionType.Reliable : Session.ConnectionType.Unreliable);
                break;
            case "rematch": // the game offers a rematch
                GarbevanController.getInstance().waitForRematch();
                break;
            case "answer": // answer ok|cancel: waits for the rematch dialog and answers it
                InternetMatchPlayer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RematchDialog
                        && ShadowDialog.getLatestDialog().isShowing(), 30000);
                report("rematch asked");
                RematchDialog dialog = (RematchDialog) ShadowDialog.getLatestDialog();
                (words[1].equals("ok") ? dialog.getOkButton() : dialog.getCancelButton()).performClick();
                break;
            case "grade":
                report("grade " + GarbevanController.getInstance().getCurrentUser().getGradeTotal());
                break;
            default:
                report("unknown command " + command);
            }
        }
    }

    private static void report(String line) {
        System.out.println("@@ " + line);
        // Flushed so the test process sees each report at once.
        System.out.flush();
    }
}
