/*
 * Feeds accepted fixes into DataService: a copy with corrected altitude becomes currentLocation,
 * the reception time and the fix time are recorded, and the GPS state is set to location. Provider
 * changes are only logged.
 */
package com.cyratia.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Takes GPS fixes: ignored while GPS is disabled or less accurate than the filter; the altitude
 * becomes height above the geoid.
 */
final class LocationUpdateListener implements LocationListener {
    final DataService s;

    LocationUpdateListener(DataService s) {
        this.s = s;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!s.gpsEnabled) return;
        if (location.getAccuracy() > s.accuracyFilter) return;
        // The copy leaves the fix handed in by the location manager unchanged while its altitude
        // is rewritten.
        Location loc = new Location(location);
        loc.setAltitude(loc.getAltitude() - s.geoidCorrection);
        s.currentLocation = loc;
        // gpsFixTime is the local clock at reception, which the watchdog timeout checks;
        // lastGpsFixTime is the fix's own time.
        s.gpsFixTime = DataService.nowMillis();
        s.lastGpsFixTime = loc.getTime();
        s.setGpsState("location", true);
    }

    @Override
    public void onProviderEnabled(String provider) {
        s.logWithTime("PROVIDER: enabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        s.logWithTime("PROVIDER: disabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
