/*
 * Launches Bluetooth system requests through a small relay activity. The target Intent and a
 * request code are packed as extras into an Intent for IntentManagerActivity. That activity starts
 * the target for a result, runs the matching Bluetooth follow-up when it returns, and then
 * finishes. Nothing is started while the controller has no main activity.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.garbevan.GarbevanController;
import com.garbevan.devel.PNLog;

/**
 * {@link IntentManager} starts system {@link Intent}s through {@link IntentManagerActivity},
 * which launches them for a result and continues the Bluetooth flow once they return.
 */
public class IntentManager {
    /**
     * These codes travel in EXTRA_REQUEST_CODE and choose the follow-up in onActivityResult; a new
     * request needs its own code and a matching case there.
     */
    static final int REQUEST_ENSURE_BT_ENABLED = 1;
    static final int REQUEST_ENSURE_BT_DISCOVERABLE = 2;

    static final String EXTRA_REQUEST_CODE = "com.garbevan.api.manager.IntentManager.requestCode";
    static final String EXTRA_INTENT = "com.garbevan.api.manager.IntentManager.intent";


    /**
     * The app context only addresses the relay activity; startActivity below still launches it
     * from the main activity.
     */
    private Intent createActivityIntent(Intent intent, int requestCode) {
        return new Intent(GarbevanController.getInstance().getAppContext(), IntentManagerActivity.class)
                    .putExtra(EXTRA_INTENT, intent)
                    .putExtra(EXTRA_REQUEST_CODE, requestCode);
    }

    private void startActivity(Intent intent) {
        if (GarbevanController.getMainActivity() != null) {
            GarbevanController.getMainActivity().startActivity(intent);
        }
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        startActivity(createActivityIntent(intent, requestCode));

    }

    /**
     * Starts an {@link Activity} that requests turning Bluetooth on.
     */
    public void ensureBluetoothEnabled() {
        startActivityForResult(
            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENSURE_BT_ENABLED);
    }

    /**
     * duration is passed unchanged as the discoverable-duration extra, which the system reads as
     * seconds.
     */
    public void ensureBluetoothDiscoverable(int duration) {
        startActivityForResult(
            new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration),
            REQUEST_ENSURE_BT_DISCOVERABLE);
    }

    public static class IntentManagerActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            Parcelable p = intent.getParcelableExtra(IntentManager.EXTRA_INTENT);
            // A missing or non-Intent extra makes the activity finish at once, so it never stays
            // open with nothing to wait for.
            if (p instanceof Intent) {
                // The default 0 matches no case in onActivityResult, which then logs it as
                // unknown.
                startActivityForResult((Intent) p, intent.getIntExtra(IntentManager.EXTRA_REQUEST_CODE, 0));
            } else {
                finish();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The follow-up is chosen by requestCode: the enable request leads to finding a nearby
            // room, the discoverable request to creating one.
            switch (requestCode) {
            case REQUEST_ENSURE_BT_ENABLED :
                GarbevanController.getInstance().getNearbyMatchFindRoomManager().startFindRoom();
                break;
            case REQUEST_ENSURE_BT_DISCOVERABLE :
                GarbevanController.getInstance().getNearbyManager().createRoom();
                break;
            default :
                PNLog.e("Caught unknown request code.\nrequestCode:" + requestCode + " resultCode:" + resultCode + "\ndata:" + data);
                break;
            }
            // Finishing after every result, known or not, closes the relay activity so control
            // returns to the previous screen.
            finish();
        }
    }

}
