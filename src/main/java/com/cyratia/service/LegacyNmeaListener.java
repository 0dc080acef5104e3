/*
 * Forwards each sentence from the GpsStatus NMEA callback to DataService.parseNmea and drops the
 * timestamp.
 */
package com.cyratia.service;

import android.location.GpsStatus;

/** NMEA listener below API 24. */
final class LegacyNmeaListener implements GpsStatus.NmeaListener {
    final DataService s;

    LegacyNmeaListener(DataService s) {
        this.s = s;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        s.parseNmea(nmea);
    }
}
