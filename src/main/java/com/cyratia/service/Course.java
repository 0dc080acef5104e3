package com.cyratia.service;

import android.location.Location;

final class Course {
    CoursePoint[] points = new CoursePoint[0];
    String name = "";

    /** null for an index outside the course, e.g. 0 of an empty course. */
    Location locationAt(int i) {
        if (i < 0 || i >= points.length) return null;
        return points[i].location;
    }

    /** Cumulative distance in m; 0 before the first point (index -1). */
    double distanceAt(int i) {
        if (i < 0) return 0.0;
        return points[i].distance;
    }
}
