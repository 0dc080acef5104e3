/*
 * Receives CourseReader callbacks while a course file is read. The course name is logged and
 * stored on the track. Each point is plotted on the altitude chart and passed to the track
 * listener.
 */
package com.cyratia.stracks;

import android.location.Location;

import java.io.File;

import trackfile.CourseReader;

final class CourseListener extends CourseReader {

    final sTracksTrack track;

    @Override
    public final void onCourseLoaded(String name) {
        track.log("Loading Course: " + name);
        track.courseName = name;
    }

    @Override
    public final boolean onLocationUpdate(
            Location location, double distance, double speed, double avgSpeed,
            int hr, int pwr, int cad, int tmp) {

        double d = location.getAltitude();
        // Altitudes of 0 or below are left off the chart, but the point is still added. Distance
        // is divided by 1000, so 2500 becomes 2.5.
        if (d > 0.0D)
            track.altitudeChart.record(distance / 1000.0D, d, 3);
        track.trackListener.addLocation(location);
        return true;
    }

    CourseListener(sTracksTrack track, File file) {
        super(file);
        this.track = track;
    }
}
