package com.cyratia.service;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

import trackfile.CourseReader;

/**
 * Reads a course file into course points. The ascent uses the filter of the reversal in
 * DataService (steps of at least 0.9 m, over at least max(accuracy, 5 m), slopes below 50 %), so
 * both directions agree.
 */
final class CourseLoader extends CourseReader {
    final Course course;
    final ArrayList<CoursePoint> points;
    CoursePoint reference = null;
    double totalAscent = 0.0;

    CourseLoader(Course course, File file, ArrayList<CoursePoint> points) {
        super(file);
        this.course = course;
        this.points = points;
    }

    @Override
    public void onCourseLoaded(String name) {
        course.name = name;
    }

    @Override
    public boolean onLocationUpdate(Location location, double distance, double speed, double avgSpeed,
            int hr, int pwr, int cad, int tmp) {
        if (location.getAccuracy() < 5.0F) location.setAccuracy(5.0F);
        CoursePoint point = new CoursePoint(location, distance, 0.0);
        if (reference == null) {
            reference = point;
        } else {
            double deltaDst = distance - reference.distance;
            double deltaAlt = location.getAltitude() - reference.location.getAltitude();
            if (deltaDst > location.getAccuracy() && Math.abs(deltaAlt) >= 0.9f) {
                if (Math.abs(deltaAlt / deltaDst) < 0.5 && deltaAlt > 0) totalAscent += deltaAlt;
                reference = point;
            }
        }
        point.ascent = totalAscent;
        points.add(point);
        return true;
    }
}
