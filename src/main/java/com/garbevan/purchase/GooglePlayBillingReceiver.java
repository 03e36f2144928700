/*
 * Forwards each billing broadcast it receives to GooglePlayBillingService by readdressing the same
 * intent and starting the service with it.
 */
package com.garbevan.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GooglePlayBillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, GooglePlayBillingService.class);
        context.startService(intent);
    }
}
