package com.garbevan;

import android.app.Activity;
import android.os.Bundle;

import com.garbevan.api.manager.SplashManagerListener;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Opened from a splash notification (see SplashBroadcastReceiver). Shows the splash named by the
 * extra "splash_id" and closes when the splash is closed. The extras "game_key" and "game_secret"
 * are encrypted with the splash's start time; a splash whose keys do not match the running game
 * is not shown. Without a running SDK, the SDK is started in the background first.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 when the extra is missing.
        int splashId = getIntent().getIntExtra("splash_id", -1);
        Splash splash = findSplash(splashId);
        GarbevanController controller = GarbevanController.getInstance();
        // The SDK is started in the background only when there is a splash to show.
        if (splash != null && controller == null) {
            controller = GarbevanControllerBackground.start(this);
        }
        // Any of the three failing closes the activity before anything is shown.
        if (splash == null || controller == null || !isSplashOfGame(splash, controller.getConfig())) {
            PNLog.w("Splash " + splashId + " can not be shown.");
            finish();
            return;
        }

        // The splash dialog posts its link handling to the main activity's looper.
        if (GarbevanController.getMainActivity() == null) {
            // Set only when no main activity exists, so one set elsewhere is not replaced.
            GarbevanController.setMainActivity(this);
        }
        PNLog.d(LogFilter.SPLASH, "Show splash " + splashId);
        controller.getSplashManager().showSplash(this, this, splash, new SplashManagerListener() {
            @Override
            public void onTouchSplash() {
                // Both touch callbacks close the activity; onShowDialog needs no action.
                finish();
            }

            @Override
            public void onTouchDismissSplash() {
                finish();
            }

            @Override
            public void onShowDialog() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared only while this activity is still the registered one, so a main activity set
        // later stays.
        if (GarbevanController.getMainActivity() == this) {
            GarbevanController.setMainActivity(null);
        }
        super.onDestroy();
    }

    private Splash findSplash(int splashId) {
        // Only splashes already saved in Preferences can be shown; a removed splash gives null.
        for (Splash splash : Preferences.getAllSplashes(this)) {
            if (splash.getSplashId() == splashId) {
                return splash;
            }
        }
        return null;
    }

    private boolean isSplashOfGame(Splash splash, Config config) {
        // start_at is the decryption key, so a start_at that changed since the notification makes
        // the keys mismatch.
        String gameKey = Aes256.decryptString(splash.getStartAt(), getIntent().getStringExtra("game_key"));
        String gameSecret = Aes256.decryptString(splash.getStartAt(), getIntent().getStringExtra("game_secret"));
        // A config without a game key or secret never matches, so the splash is not shown.
        return config.getGameKey() != null && config.getGameKey().equals(gameKey)
                && config.getGameSecret() != null && config.getGameSecret().equals(gameSecret);
    }
}
