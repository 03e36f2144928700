/*
 * Walks the privacy-policy path of a launch with IMEI login on. GarbevanLbShow opens a dashboard
 * on privacy_policy.html instead of home, and nothing more starts until the page answers
 * respond_to_agreement. Once the agreement is saved and the policy is closed, the home dashboard
 * follows, and a later settings launch skips the policy.
 */
package com.garbevan.ui;

import static com.garbevan.ui.DashboardDriver.ask;
import static com.garbevan.ui.DashboardDriver.open;
import static com.garbevan.ui.DashboardDriver.send;
import static com.garbevan.ui.DashboardDriver.startMainActivity;
import static com.garbevan.ui.DashboardDriver.startedDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.R;
import com.garbevan.api.util.Preferences;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * With IMEI login on, the privacy policy comes before the dashboard; the player's agreement is
 * saved and the waiting launch goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void thePolicyComesFirstAndTheSavedAgreementLetsTheLaunchGoOn() {
        MainActivity main = startMainActivity();
        GarbevanController controller = GarbevanController.getInstance();
        Context context = controller.getAppContext();
        String home = controller.getWebUiResourceUpdateManager().getHomeScreenUrl();
        // IMEI login is switched on before the launch, which is what puts the policy first.
        controller.getConfig().setIMEILoginDisabled(false);
        // offline the launch goes on as soon as the player agrees; online it waits for the login
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        main.GarbevanLbShow();
        Intent intent = startedDashboard(main);
        // The policy's URL is the home URL with index.html replaced, so both pages sit in the same
        // place.
        assertEquals(home.replace("index.html", "privacy_policy.html"), intent.getStringExtra(DashboardActivity.INTENT_EXTRA_OPEN_URI));
        DashboardActivity policy = open(intent).get();
        assertNull("no header", policy.findViewById(R.id.HomeButton));
        // Three seconds of the main looper pass, and no other activity may start.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull("the launch waits", shadowOf(main).getNextStartedActivity());

        WebView webView = DashboardDriver.webViewOf(policy);
        // The agreement request carries guid 1, and ask waits for the answer with that same guid.
        assertEquals("ok", ask(webView, "garbevan:///application/respond_to_agreement?guid=1&is_agreed=true", 1).optString("status"));
        assertTrue(Preferences.getStateOfAgreement(context, InternalSettings.mAgreementVersion));
        send(webView, "garbevan:///dashboard/close?");
        assertTrue(policy.isFinishing());

        // Offline, the launch resumes once the policy closes, and starts the home dashboard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(home, startedDashboard(main).getStringExtra(DashboardActivity.INTENT_EXTRA_OPEN_URI));
        // agreed once, a launch opens its screen directly
        Garbevan.launchDashboardWithSettingsView(main);
        // settings.html opens this time, not the policy, because the agreement is saved.
        assertEquals(home.replace("index.html", "settings.html"),
                startedDashboard(main).getStringExtra(DashboardActivity.INTENT_EXTRA_OPEN_URI));
    }
}
