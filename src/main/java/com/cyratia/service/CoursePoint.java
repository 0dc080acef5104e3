package com.cyratia.service;

import android.location.Location;

/**
 * A course point with its cumulative distance and ascent in metres.
 */
final class CoursePoint {
    final Location location;
    final double distance;
    double ascent;

    CoursePoint(Location location, double distance, double ascent) {
        this.location = location;
        this.distance = distance;
        this.ascent = ascent;
    }
}
