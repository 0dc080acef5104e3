/*
 * Replays a saved resume file on a background thread to rebuild a track. run first loads an
 * earlier track file if one is given, then begins a fresh track with loading set. Each '#lap' line
 * starts a lap and each data line goes to processLine, which turns its columns into a Location and
 * sensor statistics on the track. Progress and UI steps are posted to the track's handler.
 * Barometer altitude gets an offset interpolated from thresholds and factors, keyed on how many
 * lines have been processed.
 */
package com.cyratia.stracks;

import android.location.Location;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import dialog.DialogBuilder;
import geo.GeoUtils;
import task.BackgroundTask;

final class GpsLoader extends BackgroundTask {

    final sTracksTrack track;
    /**
     * Line counts at which each calibration band ends, read as ascending. factors[i] is the offset
     * reached at the end of band i, so factors needs at least as many entries as thresholds.
     */
    final int[] thresholds;
    final float[] factors;
    /**
     * When true, UI step 0 is posted at the start and a resume event is sent at the end. When
     * false, the replayed track is cleared at the end.
     */
    final boolean resume;
    final File trackFile;
    final String trackName;
    final File resumeFile;
    final ProgressBar progressBar;
    final TextView statusView;
    final int totalKb;
    final DialogBuilder dialog;
    /**
     * Lines that passed the early column checks in processLine, with or without a fix. This count
     * selects the calibration band.
     */
    int count = 0;
    /**
     * Starts at -1 so the first band reached is always logged.
     */
    int lastBand = -1;

    GpsLoader(sTracksInit track, int[] thresholds, float[] factors, boolean resume,
              File trackFile, String trackName, File resumeFile,
              ProgressBar progressBar, TextView statusView, int totalKb, DialogBuilder dialog) {
        this.track = track;
        this.thresholds = thresholds;
        this.factors = factors;
        this.resume = resume;
        this.trackFile = trackFile;
        this.trackName = trackName;
        this.resumeFile = resumeFile;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.totalKb = totalKb;
        this.dialog = dialog;
    }

    @Override
    public final void run() {

        if (resume)
            track.handler.post(new ResumeUiRunnable(this, 0));
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }

        // A null or missing track file is skipped.
        if (trackFile != null && trackFile.exists())
            track.loadTrack(trackFile, false);

        // loading stays true while lines are replayed and is set back to false only after the
        // summary is logged.
        track.loading = true;
        track.breakLocation = null;
        track.beginTrack(trackName, true);
        track.startTimer();
        track.trackListener.reset();
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }

        int lines = 0;
        try {

            // A missing or unreadable file raises an IOException that is only logged. The summary,
            // the end branch and UI step 2 still run, with line_count possibly 0.
            BufferedReader in = new BufferedReader(new FileReader(resumeFile));
            // skip the first two lines
            in.readLine();
            lines++;
            in.readLine();
            lines++;
            String s;
            s = in.readLine();

            int bytes = 0;

            while (s != null) {

                lines++;
                // Adds one per line for the newline. It counts characters, so it matches file
                // bytes only for single-byte text with plain newlines.
                bytes += s.length() + 1;

                if (s.length() > 0) {

                    // Lines starting with '#' other than "#lap" are ignored. Empty lines are
                    // counted but not parsed.
                    if (s.charAt(0) == '#') {
                        if (s.equals("#lap")) {
                            track.lapTrack(0);
                        }
                    } else
                        processLine(s);
                }

                s = in.readLine();

                // report progress every 100 lines and at the end
                if (s == null || lines % 100 == 0) {

                    String text = track.formatHours(track.totalTime) + " h          ";
                    // Under 1000 m the distance is shown in metres, otherwise in km, so 12345 m
                    // shows as " 12 km".
                    if (track.totalDist < 1000.0D) {
                        text += track.formatUs("%3.0f m", track.totalDist);
                    } else {
                        text += track.formatUs("%3.0f km", track.totalDist / 1000.0D);
                    }
                    text += track.formatUs("          %4.0f m", track.getAltitude());

                    // Integer division gives whole kilobytes so far; 5000 characters gives 4.
                    final int b = bytes / 1024;
                    final String final_text = text;
                    track.handler.post(new ProgressRunnable(this, b, final_text, 1));
                }
            }

            // Posted only when the file was read to the end without an IOException.
            track.handler.post(new ResumeUiRunnable(this, 1));

            in.close();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }

        } catch (IOException e) {

            track.log(e.toString());
        }

        track.log("");
        track.log("End of Resume");
        track.log("count = " + count);
        track.log("line_count = " + lines);
        track.log("total_time = " + track.formatDuration(track.totalTime));
        track.log("break_time = " + track.formatDuration(track.breakTime));
        track.log("current_break = " + track.formatDuration(track.pauseTime));
        track.log("");

        // A resume announces the continued track. Otherwise everything replayed is cleared and the
        // buttons are refreshed.
        if (resume)
            track.sendEvent("resume", trackName, null);
        else {
            track.breakLocation = null;
            track.lastLocation = null;
            track.clearTrack();
            track.updateButtons();
        }
        // After the non-resume branch this leaves breakLocation null.
        track.breakLocation = track.lastLocation;
        // loading turns false only after breakLocation is set. UI step 2 is posted on every path,
        // including after a read error.
        track.loading = false;
        track.handler.post(new ResumeUiRunnable(this, 2));
    }

    // parses one line of space-separated columns; columns after a parse error keep their defaults,
    // and accuracy's -1 leaves out the point of a line that fails before it
    final void processLine(String s) {

        // Column order: time, longitude, latitude, altitude, accuracy, GPS, SRTM3 and barometer
        // altitude, distance, speed, pressure (unused), heart rate, power, cadence, temperature.
        int         i1 = 0;
        long        time = 0;
        double      longitude = 0, latitude = 0, altitude = 0, gpsAlt = 0, srtm3Alt = 0, baroAlt = 0;
        float       accuracy = -1, speed = 0, dist = 0;
        int         heartRate = 0, power = 0;
        float       cadence = 0;

        float temperature = -100;

        try {
            // Each column runs from i1 to the next space. The first twelve columns, through heart
            // rate, need a following space; power, cadence and temperature may end the line.
            int i2 = s.indexOf(" ", i1);
            // A return here or at any check up to the heart-rate column skips the point, count and all
            // statistics for this line.
            if (i2 == -1) return;
            time = Long.parseLong(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            longitude = Double.parseDouble(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            latitude = Double.parseDouble(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            altitude = Double.parseDouble(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            accuracy = Float.parseFloat(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            gpsAlt = Double.parseDouble(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            srtm3Alt = Double.parseDouble(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            baroAlt = Double.parseDouble(s.substring(i1, i2));
            i1 = i2+1;

            // interpolate the calibration offset within the current calibration band
            if (thresholds.length > 0) {

                int i = 0;
                double joff = 0;
                while (i < thresholds.length && count >= thresholds[i])
                    i++;

                if (i < thresholds.length) {
                    int last = (i>0) ? thresholds[i-1] : 0;
                    // The loop leaves count >= last and count < thresholds[i], so delta is never
                    // zero.
                    int delta = thresholds[i] - last;
                    joff = factors[i] * (count - last) / delta;
                }

                if (i != lastBand) {
                    track.log(track.formatUs("calibration: count = %d i = %d delta = %.6f", count, i, joff));
                    lastBand = i;
                }

                // The offset is applied before the distance column is read. If a later check
                // returns, the adjusted value is dropped with the line.
                baroAlt += joff;
            }

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            dist = Float.parseFloat(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            speed = Float.parseFloat(s.substring(i1, i2));
            i1 = i2+1;

            // this column is parsed but not used
            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            Float.parseFloat(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) return;
            heartRate = Integer.parseInt(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            // From here a missing trailing space takes the rest of the line. If the line ends
            // right after power, i1 is past the end and the cadence substring throws; that is
            // logged, and cadence and temperature keep 0 and -100.
            if (i2 == -1) i2 = s.length();
            power = Integer.parseInt(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) i2 = s.length();
            cadence = Float.parseFloat(s.substring(i1, i2));
            i1 = i2+1;

            i2 = s.indexOf(" ", i1);
            if (i2 == -1) i2 = s.length();
            temperature = Float.parseFloat(s.substring(i1, i2));

        } catch (Exception e) {
            track.log(e.toString());
        }

        // Power above 2000 W is treated as invalid and stored as 0.
        if (power > 2000) power = 0;

        // Negative accuracy marks a line without a fix; heart rate, power, cadence and time values
        // are still taken.
        if (accuracy >= 0) {
            Location location = new Location("gps");
            location.setTime(time);
            location.setLongitude(longitude);
            location.setLatitude(latitude);
            location.setAltitude(altitude);
            location.setAccuracy(accuracy);
            location.setSpeed(speed);

            // Distance in metres from the point to the location GeoUtils.gridLocation gives for
            // it.
            double gridDist = location.distanceTo(GeoUtils.gridLocation(location));

            // -9999 marks that there is no previous point to measure from.
            double delta = -9999;
            if (track.previousLocation != null)
                delta = location.distanceTo(track.previousLocation);

            track.processLocation(location, gpsAlt, srtm3Alt, baroAlt, gridDist, delta, dist, speed, 0);
        }

        // Lines without a fix are counted too, so calibration bands advance per line, not per
        // point.
        count++;

        if (heartRate > 0) {
            track.heartRate = heartRate;
            if (heartRate > track.heartRateMax)
                track.heartRateMax = heartRate;
            // A heartRateMin of 0 means unset, so the first positive reading becomes the minimum.
            if (heartRate < track.heartRateMin || track.heartRateMin == 0)
                track.heartRateMin = heartRate;
        }

        // Current power and cadence are overwritten even when the line ended before them and
        // they are 0.
        track.power = power;
        if (power > track.powerMax)
            track.powerMax = power;

        track.cadence = cadence;
        if (cadence > track.cadenceMax)
            track.cadenceMax = cadence;

        // -100 marks a missing value
        if (temperature > -100) {

            track.temperature = temperature;
            if (temperature > track.maxTemperature)
                track.maxTemperature = temperature;
            // minTemperature uses the same -100 marker for unset.
            if (track.minTemperature == -100 || temperature < track.minTemperature)
                track.minTemperature = temperature;
        }

        // A time of 0, from a failed first column or a literal 0, skips updateTime.
        if (time != 0)
            track.updateTime(time);
    }

}
