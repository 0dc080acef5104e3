package com.cyratia.service;

import android.location.Location;

/**
 * A course point with its cumulative distance and ascent in metres.
 */
final class ActionTask {
    final Location location;
    final double distance;
    double ascent;

    ActionTask(Location location, double distance, double ascent) {
        this.location = location;
        this.distance = distance;
        this.ascent = ascent;
    }
}
