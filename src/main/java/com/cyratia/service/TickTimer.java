package com.cyratia.service;

import android.os.CountDownTimer;

/**
 * The service's clock: each tick processes the current location and refreshes the notification.
 */
final class TickTimer extends CountDownTimer {
    final DataService s;

    TickTimer(DataService s, int intervalMs) {
        super(24L * 3600L * 1000L, intervalMs);
        this.s = s;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        s.onLocationUpdate();
        s.updateNotification();
    }

    @Override
    public void onFinish() {
        start();
    }
}
