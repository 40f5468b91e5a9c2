package com.briberia.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the share chooser's callback: hands the chosen component on to GameActivity's
 * receiver registered for "briberiaPendingShareBroadcastEvent".
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent event = new Intent("briberiaPendingShareBroadcastEvent");
        event.setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            event.putExtras(intent.getExtras());
        }
        context.sendBroadcast(event);
    }
}
