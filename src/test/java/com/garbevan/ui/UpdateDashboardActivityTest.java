/*
 * Robolectric test against a local game server from GarbevanServerRule that follows a web UI theme
 * update. While an update is available, a launched DashboardActivity starts
 * UpdateDashboardActivity first, which writes the theme into the resource directory, and the
 * dashboard loads the asked-for page once it receives the result. The @Before method rewrites one
 * page in the server's theme, starts the game and waits for login and the update check, so an
 * update is available when the test begins. The test then runs a downloading update, a dashboard
 * that opens without one, an update screen that waits for a new manager's check, and an update
 * that fails once the server stops. installed() reads the resource directory, and ofTheApp() the
 * app's own theme.
 */
package com.garbevan.ui;

import static com.garbevan.ui.DashboardDriver.runUpdate;
import static com.garbevan.ui.DashboardDriver.startedDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.R;
import com.garbevan.api.manager.WebUiResourceUpdateManager;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The dashboard takes the web UI theme from the app, and the files that the server's newer theme
 * changed from the server, behind the update screen; a failed update leaves the installed theme.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDashboardActivityTest {

    /**
     * The rule's server provides the theme directory changed in changeTheServersThemeAndLogIn and
     * is stopped at the end of the test.
     */
    @Rule
    public GarbevanServerRule mServer = new GarbevanServerRule();

    private MainActivity mMain;
    private WebUiResourceUpdateManager mUpdater;

    @Before
    public void changeTheServersThemeAndLogIn() throws Exception {
        // Only leaderboards.html is rewritten, so the server's theme differs from the app's in
        // that one file.
        File leaderboards = new File(mServer.server.getDashboard().getThemeDirectory(), "leaderboards.html");
        Files.write(leaderboards.toPath(), "<html><body>Leaderboards, new</body></html>".getBytes(StandardCharsets.UTF_8));
        mMain = GarbevanServerRule.startGame(MainActivity.class).get();
        // Login must finish before the update check can be waited on.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        mUpdater = GarbevanController.getInstance().getWebUiResourceUpdateManager();
        GarbevanServerRule.waitFor(() -> mUpdater.isUpdateChecked());
        // Drops the intents started during startup, so startedDashboard finds the one a launch
        // starts.
        shadowOf(mMain).clearNextStartedActivities();
    }

    private String installed(String name) throws Exception {
        // Reads a page as it is installed now, decoded as UTF-8.
        return new String(Files.readAllBytes(new File(mUpdater.getResourceDirectory(), name).toPath()), StandardCharsets.UTF_8);
    }

    private static String ofTheApp(String name) throws Exception {
        // Reads the theme that ships with the app, relative to the working directory.
        return new String(Files.readAllBytes(new File("theme", name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theChangedFilesComeFromTheServerAndAFailedUpdateLeavesTheTheme() throws Exception {
        assertTrue(mUpdater.isUpdateAvaiable());
        Garbevan.launchDashboardWithAchievementsView(mMain);
        Intent intent = startedDashboard(mMain);
        // setup runs the full lifecycle; with an update available the dashboard starts the update
        // screen instead of loading the page.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        Intent update = shadowOf(dashboard.get()).getNextStartedActivity();
        // The default is true, so a missing extra fails this check as well.
        assertFalse("logged in, it downloads", update.getBooleanExtra(UpdateDashboardActivity.INTENT_EXTRA_EXTRACT_ONLY, true));

        // runUpdate, from DashboardDriver, returns the update activity once it has run.
        UpdateDashboardActivity updater = runUpdate(update);
        // the last stage copied the unchanged files from the installed theme
        assertEquals(View.VISIBLE, updater.findViewById(R.id.TextViewCopy).getVisibility());
        assertEquals(View.INVISIBLE, updater.findViewById(R.id.TextViewExtract).getVisibility());
        ProgressBar progress = (ProgressBar) updater.findViewById(R.id.ProgressBar02);
        // A full progress bar and RESULT_OK mark the update as complete.
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(Activity.RESULT_OK, shadowOf(updater).getResultCode());

        assertEquals("<html><body>Leaderboards, new</body></html>", installed("leaderboards.html"));
        assertEquals(ofTheApp("index.html"), installed("index.html"));
        // The installed manifest now lists the leaderboards page.
        assertTrue(installed("manifest").contains("leaderboards.html?"));
        // The previous resource directory is removed once the update completes.
        assertFalse(new File(mUpdater.getOldResourceDirectory()).exists());
        assertFalse(mUpdater.isUpdateAvaiable());

        // the dashboard then shows the page it was asked for; the next one opens at once
        shadowOf(dashboard.get()).receiveResult(update, shadowOf(updater).getResultCode(), shadowOf(updater).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(intent.getStringExtra(DashboardActivity.INTENT_EXTRA_OPEN_URI),
                shadowOf(DashboardDriver.webViewOf(dashboard.get())).getLastLoadedUrl());
        Garbevan.launchDashboardWithLeaderboardsView(mMain);
        DashboardActivity next = Robolectric.buildActivity(DashboardActivity.class, startedDashboard(mMain)).setup().get();
        // No update is left, so the second dashboard starts no update screen.
        assertNull(shadowOf(next).getNextStartedActivity());

        // the SDK starts anew and the update screen opens before its check has finished: the update
        // waits for the check, which finds the theme unchanged, and completes
        GarbevanController.getInstance().getManagerPool().createWebUiResourceUpdateManager();
        mUpdater = GarbevanController.getInstance().getWebUiResourceUpdateManager();
        UpdateDashboardActivity waiting = Robolectric.buildActivity(UpdateDashboardActivity.class, update).setup().get();
        // The update screen shows its waiting text while the check is pending.
        GarbevanServerRule.waitFor(() -> waiting.findViewById(R.id.TextViewWaiting).getVisibility() == View.VISIBLE);
        // This check finds the installed theme equal to the server's, so the waiting update
        // completes without downloading.
        mUpdater.checkIfUpdateAvaiableWithManifestUrl(GarbevanController.getInstance().getCurrentGame().getManifestUrl(), null);
        GarbevanServerRule.waitFor(() -> waiting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(waiting).getResultCode());
        assertEquals("<html><body>Leaderboards, new</body></html>", installed("leaderboards.html"));

        // a newer theme again, but the server goes away during the update: the dashboard closes
        // and the installed theme stays
        File index = new File(mServer.server.getDashboard().getThemeDirectory(), "index.html");
        // A changed index.html makes a new update available.
        Files.write(index.toPath(), "<html><body>Home, new</body></html>".getBytes(StandardCharsets.UTF_8));
        mUpdater.checkIfUpdateAvaiableWithManifestUrl(GarbevanController.getInstance().getCurrentGame().getManifestUrl(), null);
        GarbevanServerRule.waitFor(() -> mUpdater.isUpdateAvaiable());
        // With the server stopped after the check, the update's download cannot finish.
        mServer.server.stop();
        Garbevan.launchDashboardWithAchievementsView(mMain);
        DashboardActivity last = Robolectric.buildActivity(DashboardActivity.class, startedDashboard(mMain)).setup().get();
        Intent failing = shadowOf(last).getNextStartedActivity();
        UpdateDashboardActivity failed = runUpdate(failing);
        shadowOf(last).receiveResult(failing, shadowOf(failed).getResultCode(), shadowOf(failed).getResultIntent());
        // A failed update's result closes the dashboard.
        assertTrue(last.isFinishing());
        // The installed theme keeps the app's index page and the leaderboards page from the first
        // update.
        assertEquals(ofTheApp("index.html"), installed("index.html"));
        assertEquals("<html><body>Leaderboards, new</body></html>", installed("leaderboards.html"));
    }
}
