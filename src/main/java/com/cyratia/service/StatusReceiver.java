/*
 * Receives broadcasts for a DataService and writes what they report into its fields. With mode 0
 * it stores the battery charge as a fraction. With any other mode it stores whether a network is
 * connected, and logs that value.
 */
package com.cyratia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

/**
 * Mode 0: battery level (0..1) from ACTION_BATTERY_CHANGED. Mode 1: the online flag
 * (online) from CONNECTIVITY_ACTION.
 */
final class StatusReceiver extends BroadcastReceiver {
    final DataService s;
    final int mode;

    StatusReceiver(DataService s, int mode) {
        this.s = s;
        this.mode = mode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mode == 0) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras default to -1, so a broadcast without a level or scale leaves
            // batteryLevel unchanged; e.g. level 45 of scale 100 stores 0.45.
            if (level >= 0 && scale > 0) s.batteryLevel = level / (float) scale;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            s.online = info != null && info.isConnected();
            s.logWithTime("online = " + s.online);
        }
    }
}
