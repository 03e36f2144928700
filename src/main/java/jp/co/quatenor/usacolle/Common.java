package jp.co.quatenor.usacolle;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.Locale;

/**
 * Network check and toast helpers shared by the Unity-facing mediators. All of them may be called
 * from worker threads.
 */
public class Common {

    /**
     * True when the active network is connected. getActiveNetworkInfo needs the
     * ACCESS_NETWORK_STATE permission.
     */
    public static boolean isConnected(Activity activity) {
        // getSystemService can return null, which counts as offline.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                // A network that is still connecting counts as offline.
                return ni.isConnected();
            }
        }
        return false;
    }

    /**
     * Same check as isConnected, but when offline it also shows a toast saying so, in Japanese for
     * ja_JP and in English otherwise.
     */
    public static boolean checkNetWorkConnectAndSwhowToast(Activity activity) {
        if (isConnected(activity)) {
            return true;
        }
        // Locale.JAPAN is exactly ja_JP, so "ja" with another country or with none gets the
        // English text.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            showToast(activity, "インターネットに接続されていません");
        } else {
            showToast(activity, "Are not connected to the Internet");
        }
        return false;
    }

    /**
     * Shows a long toast; it is posted to the UI thread, so any thread may call this.
     */
    public static void showToast(final Activity activity, final String message) {
        // Posted, not shown at once, so the toast appears after this call returns.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
