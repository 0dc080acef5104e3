package com.cyratia.service;

import android.location.Location;

import java.io.File;

/**
 * Compile skeleton (helper E writes the SRTM3 tile cache).
 */
class Srtm3Cache extends geo.GeoUtils {

    Srtm3Cache(DataService s, File cacheDir, String url) {
    }

    @Override
    public double lookupAltitude(Location location) {
        return -9999.0;
    }

    @Override
    public double interpolatedAltitude(Location location) {
        return -9999.0;
    }

    @Override
    public void setOnline(boolean online) {
    }

    @Override
    public void reset() {
    }
}
