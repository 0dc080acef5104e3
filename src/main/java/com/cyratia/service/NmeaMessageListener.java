/*
 * Passes each NMEA message from the OnNmeaMessageListener callback to DataService.parseNmea and
 * ignores its timestamp.
 */
package com.cyratia.service;

import android.location.OnNmeaMessageListener;

final class NmeaMessageListener implements OnNmeaMessageListener {
    final DataService s;

    NmeaMessageListener(DataService s) {
        this.s = s;
    }

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        s.parseNmea(message);
    }
}
