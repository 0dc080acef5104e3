package com.cyratia.service;

import android.location.GpsStatus;

/** NMEA listener below API 24. */
final class DialogCancelListener implements GpsStatus.NmeaListener {
    final DataService s;

    DialogCancelListener(DataService s) {
        this.s = s;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        s.parseNmea(nmea);
    }
}
