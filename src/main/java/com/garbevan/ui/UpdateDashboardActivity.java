/*
 * Shows progress while the web UI resource update manager from the garbevan controller updates
 * resources, then closes. onCreate binds five progress labels, builds a listener and starts the
 * automatic update; onStart attaches that listener, and onPause detaches it when the activity
 * finishes mid-update. The listener moves the bar and swaps the visible label by kind, finishes on
 * success, and marks the update interrupted and dismisses the dashboard on failure or exception.
 * finish() cancels the manager while updating, and once idle returns the stack URI with a result
 * code.
 */
package com.garbevan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbevan.GarbevanError;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class UpdateDashboardActivity extends BaseDashboardActivity {

    static public final String INTENT_EXTRA_EXTRACT_ONLY = "com.garbevan.ui.parts.DashboardView.extract_only";
    static public final String INTENT_EXTRA_STACK_URI = "com.garbevan.ui.parts.DashboardView.stack_uri";
    static public final String RESULT_INTENT_EXTRA_STACK_URI = "com.garbevan.ui.UpdateDashboardActivity.stack_uri";

    private WebUiResourceUpdateManager webUIResourceUpdateManager;
    private WebUiResourceUpdateManagerListener webUIResourceUpdateManagerListener = null;
    private ProgressBar progressBar;
    private int progressState;
    private TextView[] progressMessage;
    private boolean isResourceUpdating;
    private boolean isUpdateInterrupted;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pn_update);
        progressBar = (ProgressBar)findViewById(R.id.ProgressBar02);
        
        // Progress messages: extract, waiting, download, verify, copy
        int[] messageKind = new int[5];
        // messageKind only supplies the length of 5; the index into progressMessage is the kind
        // value given to onProgressChanged, so kinds are expected to be 0 to 4.
        messageKind[0] = 0;
        messageKind[1] = 1;
        messageKind[2] = 2;
        messageKind[3] = 3;
        messageKind[4] = 4;
        progressMessage = new TextView[messageKind.length];
        progressMessage[0] = (TextView) findViewById(R.id.TextViewExtract);
        progressMessage[1] = (TextView) findViewById(R.id.TextViewWaiting);
        progressMessage[2] = (TextView) findViewById(R.id.TextViewDownload);
        progressMessage[3] = (TextView) findViewById(R.id.TextViewVerify);
        progressMessage[4] = (TextView) findViewById(R.id.TextViewCopy);
        
        Intent intent = getIntent();
        // With no extra in the intent this defaults to true.
        final boolean isExtractOnly = intent.getBooleanExtra(INTENT_EXTRA_EXTRACT_ONLY, true);

        this.isResourceUpdating = false;
        this.isUpdateInterrupted = false;
        
        // When garbevan is null no manager or listener is created and no update starts, so the bar
        // and labels stay as laid out.
        if(garbevan != null) {
            webUIResourceUpdateManager = garbevan.getWebUiResourceUpdateManager();
            webUIResourceUpdateManagerListener = new WebUiResourceUpdateManagerListener() {

                @Override
                public void onSuccess() {
                    isResourceUpdating = false;
                    finish();
                }

                @Override
                public void onFailed(GarbevanError garbevanError) {
                    PNLog.e("Failed webUIResourceUpdateManager. " + 
                            (garbevanError==null? "" : garbevanError.toString()) );
                    isResourceUpdating = false;
                    isUpdateInterrupted = true;
                    dismissDashboard();
                }

                @Override
                public void onException(Exception exception) {
                    exception.printStackTrace();
                    isResourceUpdating = false;
                    isUpdateInterrupted = true;
                    dismissDashboard();
                }

                @Override
                public void onProgressChanged(int kind, int current, int max) {
                    // A current value of -1 makes the bar indeterminate; for example (2, 40, 100)
                    // sets the bar to 40 of 100 and, if kind 0 was showing, hides the extract
                    // label and shows the download label.
                    if (current == -1) {
                        progressBar.setIndeterminate(true);
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(max);
                        progressBar.setProgress(current);
                    }
                    if (progressState != kind) {
                        progressMessage[progressState].setVisibility(View.INVISIBLE);
                        progressMessage[kind].setVisibility(View.VISIBLE);
                        progressState = kind;
                    }
                }
                
            };
            // Set before the update starts so that a finish() during the update cancels it instead
            // of closing the activity.
            isResourceUpdating = true;
            progressState = 0;

            // The update starts here, but the listener is attached only in onStart, which runs
            // after onCreate.
            webUIResourceUpdateManager.automaticUpdateWithManifestUrl(isExtractOnly);
        }        
    }
    
    protected void onStart() {
        super.onStart();
        if(garbevan != null) {
            webUIResourceUpdateManager.setUpdateResourceListener(webUIResourceUpdateManagerListener);
        }
    }
    
    @Override
    public void onGameUpdateCatched(String marketUrl) {
    }
   
    @Override
    public void onSwitchUser(User user) {
    }

    @Override
    public void onLogOut() {
    }
    
    @Override
    public void onLogIn() {
    }

    @Override
    public void finish() {
        PNLog.i(LogFilter.DASHBOARD, "UpdateDashboardActivity.finish. (Updating:"+ isResourceUpdating +")");
        // While updating, finish() only cancels and returns; the activity actually closes when
        // finish() runs with the flag cleared, as onSuccess does by clearing it first.
        if(isResourceUpdating) {
            webUIResourceUpdateManager.cancel();
        } else {
            String stackUri = getIntent().getStringExtra(INTENT_EXTRA_STACK_URI);
            if (stackUri != null) {
                Intent result = new Intent();
                result.putExtra(RESULT_INTENT_EXTRA_STACK_URI, stackUri);
                // Result code 2 reports an interrupted update, otherwise RESULT_OK; without a
                // stack URI extra no result is set.
                setResult(isUpdateInterrupted ? 2 : RESULT_OK, result);
            }
            super.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is detached only when the activity is finishing during an update, so later
        // update events are not delivered to this closing activity.
        if (isFinishing() && isResourceUpdating) {
            webUIResourceUpdateManager.setUpdateResourceListener(null);
        }
    }
}
