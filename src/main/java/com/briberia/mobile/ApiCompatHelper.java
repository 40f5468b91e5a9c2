/*
 * Static helpers that build a NotificationChannel from an id, name and importance, and register a
 * broadcast receiver on a GameActivity with an IntentFilter and the given flags, returning what
 * the platform call returns.
 */
package com.briberia.mobile;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ApiCompatHelper {

    private ApiCompatHelper() {
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Intent registerReceiver(GameActivity instance, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return instance.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
}
