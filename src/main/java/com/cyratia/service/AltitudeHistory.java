package com.cyratia.service;

import android.location.Location;

/**
 * Ring of the last 32 fixes (index count % 32) and the mean altitude of the newest 8.
 */
final class AltitudeHistory {
    Location[] locations = new Location[32];
    int count = 0;
    float altitude = -9999.0F;
}
