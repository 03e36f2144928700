/* Stand-in for Unity's UnityPlayer: holds the current activity and, instead of passing messages
 * to Unity scripts, logs them and keeps them in order in sentMessages for callers to read. */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The activity hosting the player; set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /** Every message sent, oldest first, as { gameObject, method, msg }. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String msg) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + msg + ")");
        sentMessages.add(new String[] { gameObject, method, msg });
    }
}
