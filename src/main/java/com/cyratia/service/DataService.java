/*
 * Runs as a sticky foreground Android service that gathers GNSS fixes, NMEA sentences, barometric
 * pressure and readings from Bluetooth and ANT sensors, and turns them into track distance,
 * ascent, altitude, heading, lap and course-following state. onCreate opens the logs, reads the
 * preferences, builds the ongoing notification, registers the location, NMEA, pressure and system
 * listeners and, when a current track file is left over, replays it to rebuild the totals.
 * Commands arrive as intents carrying a "cmd" extra plus "param1" and "param2", and onStartCommand
 * dispatches them; a track is opened by "begin", extended by "resume" and closed by "finish".
 * onLocationUpdate does the per-fix work and broadcasts it as STRACKS_UPDATE_TRACKPOINT. A
 * non-null gpsWriter marks an active recording, which switches that method, the notification and
 * the provider broadcast from status mode to track mode.
 */
package com.cyratia.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.cyratia.share.activity.FileComparator;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksRoot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Several fields and lookups use -9999.0 to mark an altitude or distance that is not known, and
 * the code compares against that exact value in many places, so any new altitude source has to use
 * the same marker rather than NaN or zero.
 */
public class DataService extends Service {

    /**
     * The ongoing status and track notification is posted on CHANNEL_ID under NOTIFY_ID, the same
     * id given to startForeground, so each later notify() replaces the foreground notification in
     * place; POPUP_CHANNEL_ID with NOTIFY_ERROR_ID carries only the missing-folder error.
     */
    static final String CHANNEL_ID = "sTracks_Channel_ID";
    static final String POPUP_CHANNEL_ID = "sTracks_Popup_Channel_ID";
    /**
     * Permission string checked once in onCreate; its result decides whether the status
     * notification shows the NO PERMISSION text.
     */
    static final String REQUEST_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    static final int NOTIFY_ID = 9660;
    static final int NOTIFY_ERROR_ID = 9662;

    /**
     * Ring of the last 32 fresh fixes plus their mean altitude, used by onLocationUpdate to smooth
     * GPS altitude; its count only grows, and the "start" command resets it.
     */
    AltitudeHistory altitudeHistory;
    media.MediaCache mediaCache;
    /**
     * Track distance in metres, grown only by steps longer than the larger of the fix accuracy and
     * pointMinDistance, and reset by "begin" and by the restart reload.
     */
    float distance;
    float appVersion;
    /**
     * Last fix that counted as movement; null right after "begin" or at the start of a reload,
     * which makes the next recorded fix the starting reference.
     */
    Location lastPoint;
    /**
     * Last point sent to the live-tracking server and its time, used by sendTrackPoint to throttle
     * uploads to one per 30 m or 5 s.
     */
    Location lastSentPoint;
    long lastSentTime;
    /**
     * Cumulative distance column of lastPoint while a track file is replayed in onCreate; live
     * recording does not use it.
     */
    float lastPointDistance;
    String language;
    com.cyratia.share1.ant.AntService antService;
    com.cyratia.share1.ant.HrvBuffer hrvBuffer;
    /**
     * Lap counter and the time and distance at which the current lap began; the auto-lap check in
     * onLocationUpdate compares against these, and the restart reload catches them up.
     */
    int lapCount;
    long lapStartTime;
    double lapStartDistance;
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;
    AudioManager audioManager;
    MediaPlayer mediaPlayer;
    PowerManager.WakeLock wakeLock;
    /**
     * Writer of current_track.gps; "begin" and "resume" open it, "finish" sets it back to null,
     * and many methods use its null check to tell track mode from status mode.
     */
    FileWriter gpsWriter;
    /**
     * Writer of current_track.cal, opened and closed together with gpsWriter; it receives one line
     * per SRTM3 calibration made during a track.
     */
    FileWriter calibrationWriter;
    /**
     * Service log, truncated in each onCreate and copied next to the finished track by
     * finishTrack; bluetoothLogWriter receives only what logBluetooth writes.
     */
    FileWriter serviceLogWriter;
    FileWriter bluetoothLogWriter;
    LocationManager locationManager;
    LocationListener locationListener;
    OnNmeaMessageListener nmeaListener;
    GpsStatus.NmeaListener legacyNmeaListener;
    /**
     * Location processed by the next onLocationUpdate; onCreate sets it to the last known fix,
     * updateCoursePosition to a simulated fix, and the "start" command clears it.
     */
    Location currentLocation;
    /**
     * Wall-clock time of the latest processed update, or of the last replayed point after a
     * restart; elapsedTime measures the track against it.
     */
    long currentTime;
    BroadcastReceiver batteryReceiver;
    /**
     * Newest of the GPS and network last-known fixes at creation; onLocationUpdate recognises it
     * by identity to keep it out of the altitude history and the waypoint search.
     */
    Location lastKnownLocation;
    BroadcastReceiver connectivityReceiver;
    SharedPreferences prefs;
    /**
     * Sixteen sound specs loaded by readConfig; the indices used here are 3 and 4 for GNSS found
     * and lost, 5 and 6 for break end and start, 7 for a lap, 8 for the heart-rate alarm, 9 and 10
     * for distance and ascent, and 14 and 15 for course found and lost.
     */
    String[] soundUris;
    int trimLevel = 0;
    String gnssAvailableText = "GNSS signal available.";
    String gnssWaitingText = "Waiting for GNSS signal.";
    String locationDisabledText = "Location is disabled.\nPlease activate it.";
    String serverHost = sTracksRoot.serverHosts[0];
    int serverPort = 8888;
    CountDownTimer ticker = null;
    /**
     * Number of sounds started with MediaPlayer; set back to zero when the "sound" command stops a
     * playing sound.
     */
    int playCount = 0;
    /**
     * Stream whose volume playSound sets; onCreate sets it to STREAM_MUSIC, the same stream type
     * MediaPlayer is given.
     */
    int streamType = 0;
    int savedVolume = 0;
    TextToSpeech tts = null;
    /**
     * Minimum time in ms between GPS updates requested from LocationManager; both requests in this
     * class pass a minimum distance of 0.
     */
    long updateIntervalMs = 1000L;
    /**
     * Speed of the latest fix and a smoothed heading in degrees from 0 to 360; both go into the
     * track point and provider broadcasts.
     */
    float speed = 0.0F;
    float heading = 0.0F;
    /**
     * breakCurrent is the time in ms since the last fix that counted as movement. Only once it
     * reaches breakLimit does it count as a break, and on the next movement it is added to
     * breakTotal, which elapsedTime subtracts from the track time.
     */
    long breakTotal = 0L;
    long breakCurrent = 0L;
    long breakLimit = 10000L;

    // hrv
    int hrvWindow = 120;
    /**
     * Heart-rate and HRV values start at 0 or -1 and are put into the track point broadcast only
     * when positive, so -1 means no value; the "ant_start" and "ant_reset_hrv" commands reset
     * them.
     */
    int heartRate = 0;
    int hrvWindowMs = -1;
    int artefactCount = -1;
    float rrInterval = -1.0F;
    float hrvSdnn = -1.0F;
    float hrvRmssd = -1.0F;
    float hrvPnn50 = -1.0F;
    /**
     * Latest averaged power, torque, cadence and temperature readings; each recorded line and
     * broadcast takes them as they stand.
     */
    int power = 0;
    int rawIndex = -1;
    int hrCount = 0;
    int pendingIndex = 0;
    long lastGpsFixTime = -1L;
    long gpsFixTime = 0L;
    int wheelCount = 0;
    int wheelIndex = -1;
    float torque = 0.0F;
    float wheelSpeed = 0.0F;
    float cadenceAverage = 0.0F;
    float wheelDistance = 0.0F;
    float temperature = 0.0F;
    int unusedIndex = -1;
    int antRestartCount = 0;

    // BT connections
    String hrateAddress = "";
    /**
     * For each Bluetooth sensor kind: the preferred address, the auto-connect flag and the client.
     * onCreate creates and opens the clients, and onDestroy disconnects and closes them.
     */
    boolean hrateAutoConnect = true;
    com.cyratia.share.bluetooth.BluetoothConnection hrateClient = null;
    String powerAddress = "";
    boolean powerAutoConnect = true;
    com.cyratia.share.bluetooth.BluetoothConnection powerClient = null;
    String cadenceAddress = "";
    boolean cadenceAutoConnect = true;
    com.cyratia.share.bluetooth.BluetoothConnection cadenceClient = null;
    String tempAddress = "";
    boolean tempAutoConnect = true;
    com.cyratia.share.bluetooth.BluetoothConnection tempClient = null;
    String fitnessAddress = "";
    boolean fitnessAutoConnect = true;
    com.cyratia.share.bluetooth.BluetoothConnection fitnessClient = null;
    com.cyratia.share.bluetooth.BluetoothConnection anyClient = null;

    /**
     * Names of the ANT sensors from the preferences; "ant_restart disconnect" and "ant_disconnect"
     * clear them.
     */
    String hrateName = "";
    String powerName = "";
    String cadenceName = "";
    String tempName = "";

    /**
     * Battery level as a fraction, -1 until set; sendTrackPoint sends it as a rounded percentage,
     * e.g. 0.834 becomes 83.
     */
    float batteryLevel = -1.0F;
    boolean pressureReady = false;
    boolean sensorOn = false;
    /**
     * online gates every upload in sendTracking and sendTrackPoint and is passed to the SRTM3
     * cache on each update; permissionGranted is fixed at creation.
     */
    boolean online = false;
    boolean permissionGranted = false;
    /**
     * Geoid separation in metres. Field 11 of an NMEA GGA sentence replaces it when that value is
     * non-zero and different, and onCreate subtracts it from the last known GPS altitude.
     */
    float geoidCorrection = 48.0F;
    float accuracyFilter = 50.0F;
    /**
     * Base threshold for counted altitude changes, scaled per source in accumulateAscent: 11.5
     * times for GPS (0.9 with gpsOnlyAltitude), 5 times for SRTM3 and 0.9 times for the barometer.
     * With the preference default of 5 these are 57.5, 25 and 4.5 m.
     */
    float ascentEpsilon = 1.0F;
    /**
     * Least step in metres that counts as movement; a fix is used only when it lies farther away
     * than the larger of this and its accuracy, e.g. 12 m for a fix with 12 m accuracy.
     */
    float pointMinDistance = 5.0F;
    /**
     * Three total-ascent limits from the preferences plus a last entry of 100000 m that stays
     * above any real total, so the index walks in onLocationUpdate and in the reload stop there.
     */
    double[] ascentLimits = {1000.0, 1500.0, 2000.0, 100000.0};
    int ascentLimitIndex = 0;
    /**
     * Next total ascent (m) and next distance (km) to announce; after an announcement each is
     * advanced by its interval past the current value.
     */
    int ascentNotifyNextValue = 0;
    int ascentNotifyInterval = 100;
    int distanceNotifyNext = 0;
    int distanceNotifyInterval = 10;
    /**
     * Which altitude sources count: the barometer wins when present and enabled, then SRTM3, then
     * GPS. indoorMode replaces GNSS movement with a fixed simulated speed.
     */
    boolean useSrtm3 = true;
    boolean useBaro = true;
    boolean indoorMode = false;
    float indoorSpeed = 0.0F;
    /**
     * Pressure sensor, null when the device has none; a null sensor turns off baro calibration,
     * baro ascent and the choice of baro ascent as the total.
     */
    Sensor pressureSensor = null;
    PressureListener pressureListener;

    // barometer
    float defaultPressure = 1013.25F;
    /**
     * Sea-level reference pressure in hPa, found by calibrate; baroAltitude converts
     * currentPressure against it.
     */
    float referencePressure = 1013.25F;
    float currentPressure = 0.0F;
    /**
     * Pressure and baro altitude at the first fix of a track, used by finishTrack to report the
     * pressure and altitude difference.
     */
    float startPressure = 0.0F;
    double startBaroAltitude = 0.0;
    float[] pressureHistory = new float[20];
    float pressureSmoothed = 0.0F;
    int pressureIndex = 0;

    // moving averages of power, cadence and torque
    float[] powerBuffer = new float[7];
    /**
     * Each average is a ring buffer with a running sum: the overwritten slot's value is subtracted
     * and the new value added, so one update costs the same whatever the buffer size.
     */
    float powerSum = 0.0F;
    int powerIndex = 0;
    float[] cadenceBuffer = new float[5];
    float cadenceSum = 0.0F;
    int cadenceIndex = 0;
    float[] torqueBuffer = new float[5];
    float torqueSum = 0.0F;
    int torqueIndex = 0;

    /**
     * Folders under the app's files directory, set in onCreate: gps for track files, log, tmp for
     * copied sound assets, srtm3 for elevation data, and WayPoints.
     */
    File appDir = null;
    File gpsDir = null;
    File waypointDir = null;
    File logDir = null;
    File tmpDir = null;
    File srtm3Dir = null;

    // SRTM3
    String defaultSrtm3Url = "xs:srtm3.example";
    /**
     * SRTM3 source from the preferences; onCreate appends a fixed data path to a value starting
     * with "xs:" before it builds the cache.
     */
    String srtm3Url = "xs:srtm3.example";
    /**
     * Elevation cache whose lookups return -9999.0 while the data for a location is missing;
     * onLocationUpdate waits for it for up to ten updates.
     */
    geo.GeoUtils srtm3Cache = null;

    File gpsFile = null;
    File calibrationFile = null;
    File courseFile = null;
    File serviceLogFile = null;
    File bluetoothLogFile = null;
    /**
     * trackName is the first line of the track file; trackName16 is the same text cut to 16
     * characters.
     */
    String trackName16 = "";
    String trackName = "";
    long trackStartTime = 0L;
    /**
     * Number of recorded points, which is also how far altitudeSamples and distanceSamples are
     * filled.
     */
    int pointCount = 0;
    /**
     * First point of the span over which the next SRTM3 calibration spreads its correction.
     */
    int calibrationStartPoint = 0;
    /**
     * Per-source totals and references, indexed 0 for GPS, 1 for SRTM3 and 2 for the barometer; a
     * reference altitude of -9999.0 marks a source that has no reference yet.
     */
    double[] ascentTotals = new double[3];
    double[] ascentRefAltitude = new double[3];
    double[] ascentRefDistance = new double[3];
    double[] descentTotals = new double[3];
    geo.Waypoint[] waypoints = null;
    /**
     * gpsCount counts every data line replayed at restart, rmcInvalidCount counts consecutive void
     * RMC sentences, and srtm3Tries counts updates spent waiting for SRTM3 data.
     */
    int gpsCount = 0;
    int rmcInvalidCount = 0;
    int srtm3Tries = 0;
    String userName = "";
    /**
     * Name sent to the tracking server; it is set together with userName, and an empty value stops
     * all uploads.
     */
    String trackingName = "";
    boolean liveTracking = false;
    boolean gpsOnlyAltitude = false;
    /**
     * Auto-lap mode: 0 off, 1 by time in minutes, 2 by distance in km.
     */
    int lapAutoTime = 60;
    int lapAutoDistance = 10;
    int lapAutoMode = 0;
    /**
     * Sound volume from 0 to 100; playSound maps it onto the stream by square root, and 0 also
     * skips the alarms and announcements at the end of onLocationUpdate.
     */
    int soundVolume = 80;
    int hrateErrors = 0;
    int powerErrors = 0;
    /**
     * Last-reading times per sensor; updatePower and updateCadence set their own, and ANT
     * restarts, starts and disconnects clear them to 0.
     */
    long hrateLastTime = 0L;
    long powerLastTime = 0L;
    long cadenceLastTime = 0L;
    /**
     * Heart-rate alarm with hysteresis: the alarm fires at hrateAlarm, which then becomes 1000
     * until the rate falls to hrateLow. readConfig sets hrateLow to the limit minus 10.
     */
    int hrateLimit = 180;
    int hrateLow = 170;
    int hrateAlarm = 180;
    int hrateMax = -1;
    /**
     * gpsAvailable follows the last state passed to setGpsState and decides the colour of the
     * notification.
     */
    boolean gpsEnabled = true;
    boolean gpsAvailable = false;
    boolean trackStarted = false;
    /**
     * Location of the last location-based calibration. A new calibration closer than 3 m to it is
     * ignored, and while it is null the SRTM3 and GPS fallbacks stay open.
     */
    Location calibrationLocation = null;
    /**
     * Number of calibrations so far; baroAltitude returns -9999.0 while it is 0.
     */
    int calibrationCount = 0;
    /**
     * Last difference between a calibration altitude and the baro altitude, held within ±25 m once
     * points exist.
     */
    float calibrationDelta = 0.0F;
    /**
     * Once a first calibration location exists, SRTM3 calibrates only when the fix is closer than
     * this many metres to an SRTM3 grid node.
     */
    double srtm3CalibrationDist = 1.0;
    Location srtm3Location = null;
    /**
     * Radius in metres for matching a waypoint; a fix must also be more accurate than this before
     * the waypoint search runs.
     */
    double waypointRadius = 30.0;
    Location homeLocation = null;
    Location waypointLocation = null;
    String waypointName = null;
    /**
     * Number of waypoint searches run; the search stops after ten, or sooner once a waypoint is
     * found.
     */
    int waypointTries = 0;
    /**
     * Handler on the main thread, so toasts and delayed actions run there whichever thread posts
     * them.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // course
    Course course = null;
    /**
     * Current matched position on the course, its index and its distance from the fix; an index of
     * -1 and a distance of -9999.0 mean nothing is matched yet.
     */
    Location courseLocation = null;
    boolean onCourse = false;
    double distanceToCourse = -9999.0;
    int courseIndex = -1;
    /**
     * Consecutive fixes at least offCourseDistance away from the course; reaching courseLostLimit
     * announces the course as lost. The gap between 20 m and 50 m keeps a fix near the edge from
     * toggling the state.
     */
    int offCourseCount = 0;
    int courseLostLimit = 4;
    double offCourseDistance = 50.0;
    double onCourseDistance = 20.0;

    /**
     * Baro altitude and cumulative distance for each recorded point, doubled in size when full,
     * kept so an SRTM3 calibration can correct past altitudes and recompute the baro ascent.
     */
    float[] altitudeSamples = new float[1024];
    float[] distanceSamples = new float[1024];

    /**
     * Writes one line and flushes at once, so the file holds every line written so far if the
     * process dies; a null writer or an IOException is ignored.
     */
    static void writeLine(FileWriter writer, String text) {
        if (writer == null) return;
        try {
            writer.write(text, 0, text.length());
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Splits ms into hours, minutes and seconds; e.g. 3,725,000 ms is 3725 s, which gives 1 h, 2
     * min and 5 s, printed as 01:02:05. Hours are not capped, so 100 h prints as 100.
     */
    static String formatDuration(long y) {
        int secs = (int) (y / 1000L);
        int hours = secs / 3600;
        secs = secs - hours * 3600;
        int minutes = secs / 60;
        return format2("%02d:%02d:%02d", hours, minutes, secs - minutes * 60);
    }

    /**
     * Acts only when the state changes: it broadcasts the change, plays slot 3 or 4 and, when no
     * track is recorded, redraws the status notification, whose text shows the GNSS state.
     */
    final void setGpsState(String source, boolean available) {
        if (this.gpsAvailable == available) return;
        if (available) {
            sendDeviceMessage("gps", "", "available", source);
            playSignal(3);
        } else {
            sendDeviceMessage("gps", "", "unavailable", source);
            playSignal(4);
        }
        this.gpsAvailable = available;
        if (gpsWriter == null) updateStatusNotification();
    }

    /**
     * Feeds one RR interval in ms, truncated to a whole number, into the HRV buffer, trims the
     * buffer and copies its statistics into the fields broadcast with each track point.
     */
    final void updateHrv(float value) {
        int rr = (int) value;
        rrInterval = rr;
        hrvBuffer.addInterval(rr);
        // Oldest intervals are dropped while the window is longer than hrvWindow seconds or the
        // buffer is full. Example: 120 s keeps at most 120,000 ms. hrvWindowMs is the window length
        // in ms.
        while (hrvBuffer.totalTime() > hrvWindow * 1000 || hrvBuffer.size() == hrvBuffer.capacity())
            hrvBuffer.removeFirst();
        // The window actually covered after trimming, broadcast as hrvt.
        hrvWindowMs = (int) hrvBuffer.totalTime();
        artefactCount = hrvBuffer.artefacts();
        hrvSdnn = hrvBuffer.sdnn();
        hrvRmssd = hrvBuffer.rmssd();
        hrvPnn50 = hrvBuffer.pnn50();
    }

    /**
     * Handles one update of currentLocation: waits for SRTM3 data, searches for a waypoint,
     * smooths heading and altitude, calibrates the barometer, matches the course, checks laps and
     * broadcasts a track point. Only while recording does it go on to add distance and ascent,
     * write the line, send live points and play alarms and announcements; otherwise it sends at
     * most a live "point" and returns.
     */
    public final void onLocationUpdate() {
        // In indoor mode each call moves the simulated distance on by indoorSpeed metres, and
        // updateCoursePosition turns that into a new currentLocation, which is processed below.
        if (indoorMode) {
            float spd = indoorSpeed;
            if (spd > 0.0F) updateCoursePosition(wheelDistance + spd, spd);
        }

        Location loc = currentLocation;
        if (loc == null) return;

        // The time comes from the wall clock, not from the fix, so recorded times keep advancing
        // for simulated fixes too.
        long time = nowMillis();
        currentTime = time;

        Intent intent = new Intent("STRACKS_UPDATE_TRACKPOINT");
        intent.putExtra("time", time);

        srtm3Cache.setOnline(online);

        // wait (at most 10 times) for the srtm3 data of the current location
        if (useSrtm3 && ++srtm3Tries <= 10) {
            // -9999.0 means the elevation data for this place is not there yet; returning skips
            // the whole update, broadcast and recording included, until the data is found or the
            // tenth try has passed.
            if (srtm3Cache.lookupAltitude(loc) == -9999.0) {
                if (srtm3Tries == 10) {
                    log("");
                    logWithTime(format2("SRTM3: timeout (%d)", srtm3Tries));
                }
                return;
            }
            log("");
            logWithTime(format2("SRTM3: ok (%d)", srtm3Tries));
            // Pinning the counter at 10 means the next pre-increment makes it 11, so the waiting
            // block never runs again.
            srtm3Tries = 10;
        }

        double longitude = loc.getLongitude();
        double latitude = loc.getLatitude();
        double altitude = loc.getAltitude();
        float locSpeed = loc.getSpeed();
        float accuracy = loc.getAccuracy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) loc.getVerticalAccuracyMeters();

        // find the nearest waypoint
        if (loc != lastKnownLocation && waypointLocation == null && waypointTries < 10) {
            // Runs only for a fresh fix rather than the last known one, only while no waypoint is
            // chosen, at most ten times, and only when the fix is more accurate than
            // waypointRadius.
            if (accuracy < waypointRadius) {
                ++waypointTries;
                if (waypoints != null) {
                    long t1 = System.currentTimeMillis();
                    geo.Waypoint selectedWaypoint = null;
                    double minDst = Double.MAX_VALUE;

                    // Linear scan for the nearest waypoint. E.g. waypoints at 12 m and 80 m with a
                    // 30 m radius pick the first, while a nearest waypoint at 45 m sets none and
                    // leaves the search open for the next try.
                    for (int i = 0; i < waypoints.length; ++i) {
                        double dst = loc.distanceTo(waypoints[i].getLocation());
                        if (dst < minDst) {
                            minDst = dst;
                            selectedWaypoint = waypoints[i];
                        }
                    }
                    if (minDst <= waypointRadius) {
                        waypointLocation = selectedWaypoint.getLocation();
                        waypointName = selectedWaypoint.getName();
                    } else {
                        waypointLocation = null;
                        waypointName = "null";
                    }
                    // Synchronized on the service so this group of log lines is not interleaved
                    // with other groups written under the same lock.
                    synchronized (this) {
                        log("");
                        logWithTime("find_waypoint " + waypointTries);
                        log(format2("%s  %.2f m  %d msec", waypointName, minDst, System.currentTimeMillis() - t1));
                    }
                }
            }
        }

        // -9999.0 stands for no home or waypoint location.
        double homeDistance = homeLocation != null ? homeLocation.distanceTo(loc) : -9999.0;
        double waypointDistance = waypointLocation != null ? waypointLocation.distanceTo(loc) : -9999.0;

        //Compute heading
        if (lastPoint != null && loc != lastPoint) {
            // The bearing change is wrapped into -180..180; changes up to 15 degrees are ignored,
            // and larger ones move heading halfway. E.g. heading 350 and bearing 20 give -330,
            // wrapped to 30, so heading becomes 365 and then 5.
            float dah = lastPoint.bearingTo(loc) - heading;
            if (dah > 180) dah = dah - 360;
            if (dah < -180) dah = dah + 360;
            if (Math.abs(dah) > 15) heading = dah / 2 + heading;
            if (heading < 0) heading += 360;
            else if (heading > 360) heading -= 360;
        }

        speed = loc.getSpeed();

        double srtm3Altitude;
        double srtm3Distance;
        // The SRTM3 altitude is interpolated at the fix, and the fix's distance to the nearest
        // grid node decides below whether that altitude may calibrate the barometer.
        if (useSrtm3) {
            srtm3Altitude = srtm3Cache.interpolatedAltitude(loc);
            srtm3Distance = loc.distanceTo(geo.GeoUtils.gridLocation(loc));
            srtm3Location = geo.GeoUtils.gridLocation(loc);
        } else {
            srtm3Altitude = -9999.0;
            srtm3Distance = -9999.0;
        }

        // gps altitude: mean of the last 8 locations
        double gpsAltitude;
        // The last known location is not a new fix, so its raw altitude is used and it does not
        // enter the history.
        if (loc == lastKnownLocation) {
            gpsAltitude = altitude;
        } else {
            AltitudeHistory ah = altitudeHistory;
            // count keeps growing and count % 32 picks the slot, so the newest entries are read
            // back from count - 1. E.g. after three fixes the mean covers three; from the eighth
            // fix on it always covers the last eight.
            ah.locations[ah.count++ % 32] = loc;
            int n = 8;
            if (n > ah.count) n = ah.count;
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += ah.locations[(ah.count - i - 1) % 32].getAltitude();
            }
            ah.altitude = (float) (sum / n);

            n = ah.count;
            if (n >= 4) n = 4;
            for (int i = 0; i < n; i++) {
                ah.locations[(ah.count - i - 1) % 32].getSpeed();
            }
            gpsAltitude = altitudeHistory.altitude;
        }

        // Calibration order: first a matched waypoint within its radius that was not the last
        // calibration place; then SRTM3 near a grid node, or before any location-based
        // calibration; and last the plain GPS altitude, while no calibration location exists and
        // fewer than 25 calibrations were made. GPS calibrations leave calibrationLocation null,
        // so they repeat until that count is reached.
        if (!indoorMode && pressureSensor != null && useBaro && currentPressure > 0.0F) {
            Location wl = waypointLocation;
            if (wl != null && calibrationLocation != wl && waypointDistance < waypointRadius)
                calibrate(waypointName, wl.getAltitude(), waypointLocation, waypointDistance, accuracy);
            else if (srtm3Altitude != -9999.0 && (calibrationLocation == null || srtm3Distance < srtm3CalibrationDist))
                calibrate("srtm3", srtm3Altitude, srtm3Location, srtm3Distance, accuracy);
            else if (calibrationLocation == null && calibrationCount < 25)
                calibrate("gps", gpsAltitude, null, 0.0, accuracy);
        }

        if (course != null && !indoorMode) {
            // Course matching runs only outside indoor mode; there updateCoursePosition sets the
            // course state directly.
            Course crs = course;

            int index = courseIndex;
            if (index < 0) index = 0;

            // search the closest course point around the last one
            if (!(loc.distanceTo(crs.points[index].location) < onCourseDistance)) {
                // When the fix is farther than onCourseDistance from the last matched point, the
                // nearest point is searched within 100 points on either side; e.g. index 50 scans
                // points 0 to 149, which keeps the search cheap on long courses.
                int index1 = index - 100;
                int index2 = index + 100;
                if (index1 < 0) index1 = 0;
                if (index2 > crs.points.length) index2 = crs.points.length;
                int mindex = -1;
                double mind = Double.MAX_VALUE;
                for (int k = index1; k < index2; k++) {
                    double d = crs.points[k].location.distanceTo(loc);
                    if (d < mind) {
                        mindex = k;
                        mind = d;
                    }
                }
                index = mindex;
            }

            // loc1m starts as a copy of the matched course point and is moved along the adjacent
            // segments to the closest sampled position.
            Location loc1 = crs.points[index].location;
            double loc1Distance = loc.distanceTo(loc1);
            Location loc1m = new Location("gps");
            loc1m.setLongitude(loc1.getLongitude());
            loc1m.setLatitude(loc1.getLatitude());

            // refine on the segments to the neighbour points in 5 m steps
            for (int j = -1; j <= 1; j++) {
                int i = index + j;
                // Only the previous and the next point are tried, and the last point of the course
                // is never used as a neighbour.
                if (i == index || i < 0 || i >= crs.points.length - 1) continue;
                Location loc2 = crs.locationAt(i);
                // The segment is split into steps of about 5 m: e.g. a 23 m segment gives n = 4
                // and steps of one fifth, and the loop tests the positions at 2/5, 3/5 and 4/5 of
                // the way.
                int n = (int) (loc1.distanceTo(loc2) / 5.0);

                double dlon = (loc2.getLongitude() - loc1.getLongitude()) / (n + 1);
                double dlat = (loc2.getLatitude() - loc1.getLatitude()) / (n + 1);
                double lon = loc1.getLongitude() + dlon;
                double lat = loc1.getLatitude() + dlat;

                while (--n > 0) {
                    lon += dlon;
                    lat += dlat;

                    // great circle distance (earth radius 6371 km)
                    double phi1 = loc.getLatitude() * (Math.PI / 180);
                    double phi2 = (Math.PI / 180) * lat;
                    double cosDist = Math.cos(loc.getLongitude() * (Math.PI / 180) - lon * (Math.PI / 180))
                            * (Math.cos(phi2) * Math.cos(phi1)) + Math.sin(phi2) * Math.sin(phi1);
                    if (cosDist > 1.0) cosDist = 1.0;
                    if (cosDist < -1.0) cosDist = -1.0;
                    // Spherical law of cosines; the clamp keeps rounding from pushing the cosine
                    // outside [-1, 1], where acos would return NaN.
                    double dst = Math.acos(cosDist) * 6.371E06;

                    // Stops at the first sample that is not closer, which takes the distance along
                    // the segment to fall and then rise.
                    if (!(dst < loc1Distance)) break;
                    loc1m.setLongitude(lon);
                    loc1m.setLatitude(lat);
                    loc1Distance = dst;
                }
            }

            // The matched position and its distance are kept for the broadcasts and for the
            // off-course counting below.
            courseLocation = loc1m;
            double dstLoc1 = loc.distanceTo(loc1m);
            courseIndex = index;
            distanceToCourse = dstLoc1;

            // Only the first four off-course fixes in a row are logged; the counter keeps rising.
            if (dstLoc1 >= offCourseDistance) {
                offCourseCount = offCourseCount + 1;
                if (offCourseCount <= 4) {
                    logWithTime(format2("Off Course %d  p = %d  d = %.1f", offCourseCount, index, dstLoc1));
                }
            }

            // Coming back within onCourseDistance clears the count; fixes between the two
            // distances change neither.
            if (dstLoc1 <= onCourseDistance && offCourseCount > 0) {
                logWithTime(format2("On Course %d  p = %d  d = %.1f", offCourseCount, index, dstLoc1));
                offCourseCount = 0;
            }

            // onCourse flips to false once courseLostLimit fixes in a row were off course, and
            // back to true whenever the count is 0. Since onCourse starts false and the count
            // starts at 0, the first matched fix announces the course as found, even when it lies
            // between 20 m and 50 m away.
            if (onCourse) {
                if (offCourseCount >= courseLostLimit) {
                    log("COURSE LOST");
                    onCourse = false;
                    String signal = soundUris[15];
                    // A slot set to "tts" is replaced by spoken text in the chosen language, in
                    // the "tts:title:text" form that playSound splits.
                    if (signal.equals("tts")) {
                        signal = language.equals("Deutsch") ? "tts:Warnung:Abweichung vom Kurs" : "tts:Warning:Course lost";
                    }
                    playSound(signal);
                }
            } else if (offCourseCount == 0) {
                log("COURSE FOUND");
                onCourse = true;
                String signal = soundUris[14];
                if (signal.equals("tts")) {
                    signal = language.equals("Deutsch") ? "tts:Hinweis:Kurs gefunden" : "tts:Notice:Course found";
                }
                playSound(signal);
            }
        }

        intent.putExtra("lon", longitude);
        intent.putExtra("lat", latitude);
        intent.putExtra("alt", altitude);
        intent.putExtra("dst", distance);
        intent.putExtra("spd", locSpeed);
        intent.putExtra("acc", accuracy);

        // Course extras go only into the broadcasts of a recorded track, and only once a course
        // point has been matched.
        if (gpsWriter != null && courseIndex != -1) {
            double crs_dst = course.distanceAt(courseIndex);
            double crs_asc = course.points[courseIndex].ascent;
            intent.putExtra("crs_index", courseIndex);
            intent.putExtra("crs_lon", courseLocation.getLongitude());
            intent.putExtra("crs_lat", courseLocation.getLatitude());
            intent.putExtra("crs_dst", crs_dst);
            intent.putExtra("crs_asc", crs_asc);
            intent.putExtra("crs_closest_dst", distanceToCourse);
            intent.putExtra("crs_on_track", onCourse);
        }

        intent.putExtra("gps_alt", gpsAltitude);
        intent.putExtra("srtm3_alt", srtm3Altitude);
        intent.putExtra("srtm3_dist", srtm3Distance);
        intent.putExtra("home_dist", homeDistance);
        intent.putExtra("speed", speed);
        intent.putExtra("heading", heading);

        // -9999.0 while no calibration has been made yet; see baroAltitude.
        double baro = baroAltitude();
        intent.putExtra("baro_alt", baro);
        intent.putExtra("prs", currentPressure);
        intent.putExtra("prsnn", referencePressure);
        intent.putExtra("cali", calibrationCount);

        // Optional extras are added only when a reading exists, tested as greater than 0;
        // temperature is tested as non-zero so that readings below zero pass.
        if (heartRate > 0) intent.putExtra("hrt", heartRate);
        if (hrvWindowMs > 0) intent.putExtra("hrvt", hrvWindowMs);
        if (artefactCount > 0) intent.putExtra("artefacts", artefactCount);
        if (rrInterval > 0) intent.putExtra("hrr", rrInterval);
        if (hrvSdnn > 0) intent.putExtra("sdnn", hrvSdnn);
        if (hrvRmssd > 0) intent.putExtra("rmssd", hrvRmssd);
        if (hrvPnn50 > 0) intent.putExtra("pnn50", hrvPnn50);
        if (power > 0) intent.putExtra("pwr", power);
        if (torque > 0) intent.putExtra("trq", torque);
        if (cadenceAverage > 0) intent.putExtra("cad", cadenceAverage);
        if (temperature != 0) intent.putExtra("temp", temperature);
        if (wheelSpeed > 0) intent.putExtra("wheel_spd", wheelSpeed);
        if (wheelDistance > 0) intent.putExtra("wheel_dst", wheelDistance);

        // check lap timer
        long t_msec = lapAutoTime * 60000;
        // Mode 1 starts a lap every lapAutoTime minutes, e.g. 60 gives 3,600,000 ms; mode 2 starts
        // one every lapAutoDistance km, e.g. 10 gives 10,000 m.
        int x_meter = lapAutoDistance * 1000;
        boolean next_lap = false;
        if (lapAutoMode == 1 && time > lapStartTime + t_msec) next_lap = true;
        if (lapAutoMode == 2 && distance > lapStartDistance + x_meter) next_lap = true;

        if (next_lap) {
            ++lapCount;
            lapStartTime = time;
            lapStartDistance = distance;
            // Without a recording the lap counter still advances and is broadcast, but no sound
            // plays and no #lap marker is written.
            if (gpsWriter != null) {
                playSignal(7);
                writeGpsLine("#lap");
            }
            intent.putExtra("lap", lapCount);
        }

        sendBroadcast(intent);

        // Not recording: at most a live "point" with zero speed, distance and ascent is sent, and
        // distance, ascent and alarms are left alone.
        if (gpsWriter == null) {
            if (liveTracking)
                sendTrackPoint("point", time, loc, gpsAltitude, srtm3Altitude, baro, 0.0F, 0.0, 0.0, heartRate);
            return;
        }

        // record track point

        if (lastPoint == null) {
            // The first fix of a track becomes the reference and stores the starting pressure and
            // baro altitude for the summary in finishTrack.
            startPressure = currentPressure;
            startBaroAltitude = baroAltitude();
            lastPoint = loc;
        } else {
            // The step is measured from lastPoint, which advances only on movement, so slow drift
            // adds up until it passes the threshold instead of being lost step by step. E.g. with
            // accuracy 8 m and pointMinDistance 5 m, a fix 6 m away is a pause and one 9 m away is
            // movement.
            long delta = time - lastPoint.getTime();
            double delta_dist = loc.distanceTo(lastPoint);
            double eps = accuracy < pointMinDistance ? pointMinDistance : accuracy;
            if (delta_dist < eps) {
                // The break signal plays once, on the update where the pause first reaches
                // breakLimit.
                if (breakCurrent < breakLimit && delta >= breakLimit) {
                    playSignal(6);
                }
                breakCurrent = delta;
            } else {
                // Movement: distance grows by the straight step, and each altitude source is fed
                // the new distance; the baro source only when a sensor exists.
                distance += delta_dist;
                accumulateAscent(altitude, distance, accuracy, 0);
                accumulateAscent(srtm3Altitude, distance, accuracy, 1);
                if (pressureSensor != null) accumulateAscent(baro, distance, accuracy, 2);
                // A pause that had reached breakLimit ends here: slot 5 plays, and the whole
                // pause, measured to this fix, joins breakTotal.
                if (breakCurrent >= breakLimit) {
                    playSignal(5);
                    breakTotal += delta;
                }
                breakCurrent = 0;
                lastPoint = loc;
            }
        }

        // check array size
        if (pointCount > altitudeSamples.length - 1) {
            growBuffers();
        }

        // Baro altitude and distance of each point are kept in memory so a later SRTM3 calibration
        // can spread its correction over them.
        altitudeSamples[pointCount] = (float) baro;
        distanceSamples[pointCount] = distance;

        // write GPS file
        try {
            // Columns follow the header written by "begin", and the restart reload in onCreate
            // parses them in the same order; format2 forces '.' as the decimal sign so the reload
            // can parse the line whatever the locale.
            writeGpsLine(format2("%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.2f %.1f %d %d %.1f %.1f", time, longitude,
                    latitude, altitude, accuracy, gpsAltitude, srtm3Altitude, baro, distance, locSpeed, currentPressure,
                    heartRate, power, cadenceAverage, temperature));
        } catch (Exception e) {
            log("write_data: " + e.toString());
        }

        ++pointCount;

        // Total ascent prefers the barometer, then SRTM3, then GPS, the same choice made in
        // updateNotification and broadcastProviderState.
        double totalAscent = ascentTotals[0];
        if (useSrtm3) totalAscent = ascentTotals[1];
        if (pressureSensor != null && useBaro) totalAscent = ascentTotals[2];

        // Live points of a recording carry speed, distance and ascent; a fix whose accuracy is 0
        // is not sent.
        if (liveTracking && accuracy > 0)
            sendTrackPoint("trkpoint", time, loc, gpsAltitude, srtm3Altitude, baro, locSpeed, distance, totalAscent, heartRate);

        // Volume 0 ends here, so neither alarms nor announcements run and their thresholds do not
        // move.
        if (soundVolume == 0) return;

        // E.g. with a limit of 170 the alarm plays at 170, stays off while the rate is above 160,
        // and is armed again at 160 or below.
        if (heartRate >= hrateAlarm) {
            hrateAlarm = 1000;
            playSignal(8);
        }
        if (heartRate <= hrateLow) {
            hrateAlarm = hrateLimit;
        }

        // check ascent and distance

        boolean doAscentNotify = totalAscent >= ascentNotifyNextValue;

        // Passing a configured ascent limit logs it and starts an AscentLimitTask with the limit's
        // index and whether a regular ascent announcement is also due; the index then moves to the
        // next limit, and the 100000 entry stops it.
        if (totalAscent >= ascentLimits[ascentLimitIndex]) {
            synchronized (this) {
                logWithTime("Total Ascent Limit");
                log("ascent = " + totalAscent);
                log("index = " + ascentLimitIndex);
                log("");
            }
            int index = ascentLimitIndex++;
            new AscentLimitTask(this, doAscentNotify, index).start();
        }

        if (doAscentNotify) {
            String signal = soundUris[10];
            if (signal.equals("tts")) {
                signal = language.equals("Deutsch") ? format2("tts:Aufstieg:%d Meter", ascentNotifyNextValue)
                        : format2("tts:Total Ascent:%d Meters", ascentNotifyNextValue);
            }
            playSound(signal);
            // The announcement names the threshold passed, not the total: with interval 100, next
            // value 100 and a total of 250, it says 100 and the next value becomes 300.
            while (totalAscent >= ascentNotifyNextValue) {
                ascentNotifyNextValue += ascentNotifyInterval;
            }
        }

        // distanceNotifyNext is in km and distance in metres; e.g. with interval 10, the
        // announcement at 10,000 m says 10 km and the next target becomes 20.
        if (distance >= distanceNotifyNext * 1000) {
            String signal = soundUris[9];
            if (signal.equals("tts")) {
                signal = language.equals("Deutsch") ? format2("tts:Distanz:%d Kilometer", distanceNotifyNext)
                        : format2("tts:Total Distance:%d Kilometers", distanceNotifyNext);
            }
            playSound(signal);
            while (distance >= distanceNotifyNext * 1000) {
                distanceNotifyNext += distanceNotifyInterval;
            }
        }
    }

    /**
     * In track mode the notification shows the start time with the moving time and, on the second
     * line, distance, total ascent and average moving speed, and the provider state is then
     * broadcast; otherwise the status text is shown.
     */
    final void updateNotification() {
        if (gpsWriter == null) {
            updateStatusNotification();
            return;
        }
        long movingTime = elapsedTime();
        // Metres times 3600 divided by ms gives km/h: 12,000 m in 3,600,000 ms gives 12 km/h.
        double horizontalSpeed = movingTime > 0L ? distance * 3600.0F / movingTime : 0.0;

        double totalAscent = ascentTotals[0];
        if (useSrtm3) totalAscent = ascentTotals[1];
        if (pressureSensor != null && useBaro) totalAscent = ascentTotals[2];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String s1 = sdf.format(trackStartTime) + "   " + formatDuration(movingTime);

        String s2 = "";
        // Distance shows as whole metres below 1 km, as km with two decimals below 10 km, and with
        // one decimal above that, e.g. 850 m, 2.35 km, 12.3 km.
        if (distance < 1000.0F) {
            s2 += format2("%.0f m ", distance);
        } else if (distance < 10000.0F) {
            s2 += format2("%.2f km", distance / 1000.0F);
        } else {
            s2 += format2("%.1f km", distance / 1000.0F);
        }
        // The arrow marks the ascent value; showNotification draws it larger.
        s2 += format2("   %4.0f\u2191m", totalAscent);
        s2 += format2("   %4.1f km/h", horizontalSpeed);

        showNotification(s1, s2);

        broadcastProviderState();
    }

    /**
     * Rounded moving average of the last seven power values; the slot being overwritten holds 0
     * until the buffer has filled, and n counts only filled slots. E.g. 100, 110 and 120 give a
     * sum of 330 over 3, so power is 110.
     */
    final void updatePower(float value) {
        powerLastTime = nowMillis();
        int index = powerIndex;
        int slot = index % powerBuffer.length;
        float sum = powerSum = powerSum + value - powerBuffer[slot];
        powerBuffer[slot] = value;
        powerIndex = index + 1;
        int n = powerIndex >= powerBuffer.length ? powerBuffer.length : powerIndex;
        power = (int) (sum / n + 0.5F);
    }

    /**
     * Broadcasts STRACKS_UPDATE_PROVIDER with the track summary. The state is stopped when not
     * recording, break while the pause is past breakLimit, and moving otherwise; moving and break
     * time, distance, altitude, ascent, speed, heart rate, power and any course match go with it.
     */
    final void broadcastProviderState() {
        long movingTime = elapsedTime();
        // A pause counts toward the break time only once it has reached breakLimit, as in
        // elapsedTime.
        long breakTime = breakCurrent >= breakLimit ? breakTotal + breakCurrent : breakTotal;
        double asc = pressureSensor != null && useBaro ? ascentTotals[2] : useSrtm3 ? ascentTotals[1] : ascentTotals[0];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String s1 = sdf.format(trackStartTime);

        Intent intent = new Intent("STRACKS_UPDATE_PROVIDER");
        String state = "stopped";
        if (gpsWriter != null) {
            if (breakCurrent > breakLimit) state = "break";
            else state = "moving";
        }
        intent.putExtra("state", state);
        intent.putExtra("name", s1);
        intent.putExtra("time", movingTime);
        intent.putExtra("break", breakTime);
        intent.putExtra("dist", distance);
        intent.putExtra("alt", baroAltitude());
        intent.putExtra("asc", asc);
        intent.putExtra("spd", speed);
        intent.putExtra("hrt", heartRate);
        intent.putExtra("hrtmax", hrateMax);
        intent.putExtra("pwr", power);
        if (course != null && courseIndex != -1) {
            double crs_dst = course.distanceAt(courseIndex);
            double crs_asc = course.points[courseIndex].ascent;
            intent.putExtra("crs_index", courseIndex);
            intent.putExtra("crs_lon", courseLocation.getLongitude());
            intent.putExtra("crs_lat", courseLocation.getLatitude());
            intent.putExtra("crs_dst", crs_dst);
            intent.putExtra("crs_asc", crs_asc);
            intent.putExtra("crs_closest_dst", distanceToCourse);
            intent.putExtra("crs_on_track", onCourse);
        }
        sendBroadcast(intent);
    }

    /**
     * Same ring-buffer average as updatePower, over five values, kept as a float without rounding.
     */
    final void updateTorque(float value) {
        int index = torqueIndex;
        int slot = index % torqueBuffer.length;
        float sum = torqueSum = torqueSum + value - torqueBuffer[slot];
        torqueBuffer[slot] = value;
        torqueIndex = index + 1;
        int n = torqueIndex >= torqueBuffer.length ? torqueBuffer.length : torqueIndex;
        torque = sum / n;
    }

    // kind: 0 = gps, 1 = srtm3, 2 = barometer
    final void accumulateAscent(double altitude, double dst, float acc, int kind) {
        // Adds one altitude to the ascent and descent totals of one source. Nothing is counted
        // until the track has moved at least the larger of acc and pointMinDistance past the
        // reference point; then a change of at least eps counts if its slope is under 50 %, and
        // the reference moves either way. E.g. with baro eps 4.5 m, a reference of 500 m at 1000 m
        // and 506 m at 1040 m give 6 m over 40 m, a slope of 0.15, so 6 m is added.
        double eps;
        if (kind == 0) eps = ascentEpsilon * (gpsOnlyAltitude ? 0.9F : 11.5F);
        else if (kind == 1) eps = ascentEpsilon * 5.0F;
        else if (kind == 2) eps = ascentEpsilon * 0.9F;
        else if (kind == 3) eps = 0.0;
        else eps = 1.0;

        // An undefined altitude is skipped without moving the reference; the first defined one
        // only sets the reference.
        if (altitude == -9999.0) return;

        double refAltitude = ascentRefAltitude[kind];
        if (refAltitude == -9999.0) {
            ascentRefAltitude[kind] = altitude;
            ascentRefDistance[kind] = dst;
            return;
        }

        double delta_dist = dst - ascentRefDistance[kind];
        double d_min = acc < pointMinDistance ? pointMinDistance : acc;
        if (delta_dist < d_min) return;

        double tau = altitude - refAltitude;
        if (Math.abs(tau) >= eps) {
            // A change steeper than 1 in 2 is taken as a jump rather than terrain: it is not
            // counted, but the reference still moves to the new altitude.
            if (Math.abs(tau / delta_dist) < 0.5) {
                if (tau > 0) ascentTotals[kind] += tau;
                if (tau < 0) descentTotals[kind] -= tau;
            }
            ascentRefAltitude[kind] = altitude;
            ascentRefDistance[kind] = dst;
        }
    }

    /**
     * Derives a simulated fix from a distance travelled. Distances not larger than wheelDistance
     * are ignored, so the position stays put until the distance passes the previous value.
     */
    final void updateCoursePosition(float dst, float spd) {
        if (dst <= wheelDistance) return;

        wheelDistance = dst;
        wheelSpeed = spd;

        if (course == null) {
            // move on a circle of 1 km around the last known location
            double x0;
            double y0;
            double z0;
            if (lastKnownLocation != null) {
                x0 = lastKnownLocation.getLongitude();
                y0 = lastKnownLocation.getLatitude();
                z0 = lastKnownLocation.getAltitude();
            } else {
                x0 = 0;
                y0 = 0;
                z0 = 0;
            }
            // Without a course the position runs on a circle of radius 1000 / 2π ≈ 159.15 m, so
            // one lap is 1 km. π · 6371 km is half the circumference of the earth, which turns
            // metres into degrees of latitude. Longitude is widened by 1 / cos(lat).
            // Example: dst 250 m gives a = π/2, a point 159 m north of the centre.
            double a = dst * (2 * Math.PI) / 1000.0;
            // dx is the east offset on the circle; dividing by the cosine of the latitude
            // stretches it into degrees of longitude.
            double dx = Math.cos(a) * (1000.0 / (2 * Math.PI));
            double lat = Math.sin(a) * (1000.0 / (2 * Math.PI)) * 180.0 / (Math.PI * 6.371E06) + y0;
            double lon = dx * 180.0 / (Math.cos(Math.PI * lat / 180.0) * (Math.PI * 6.371E06)) + x0;
            // The simulated fix gets a fixed 5 m accuracy, the wheel speed and the current time,
            // and keeps the centre's altitude.
            currentLocation = new Location("stracks");
            currentLocation.setLatitude(lat);
            currentLocation.setLongitude(lon);
            currentLocation.setAltitude(z0);
            currentLocation.setAccuracy(5.0F);
            currentLocation.setSpeed(wheelSpeed);
            currentLocation.setTime(nowMillis());
            return;
        }

        double d = dst;
        int waypt = 0;

        // Finds the first course point whose cumulative distance exceeds d and steps back one,
        // giving the segment that contains d. E.g. distances 0, 100 and 250 with d = 180 give
        // segment 1 and a fraction of (180 - 100) / 150 = 0.53.
        while (waypt < course.points.length) {
            if (d < course.distanceAt(waypt)) break;
            ++waypt;
        }

        --waypt;

        // not the end point: interpolate the position on the course
        if (waypt < course.points.length - 1) {
            // Longitude, latitude and altitude are interpolated linearly by the fraction of the
            // segment covered.
            d = d - course.distanceAt(waypt);
            double tdst = course.distanceAt(waypt + 1) - course.distanceAt(waypt);

            Location loc1 = course.locationAt(waypt);
            double lo1 = loc1.getLongitude();
            double la1 = loc1.getLatitude();
            double al1 = loc1.getAltitude();
            Location loc2 = course.locationAt(waypt + 1);
            double lo2 = loc2.getLongitude();
            double la2 = loc2.getLatitude();
            double al2 = loc2.getAltitude();

            currentLocation = new Location("stracks");
            currentLocation.setLongitude((lo2 - lo1) * d / tdst + lo1);
            currentLocation.setLatitude((la2 - la1) * d / tdst + la1);
            currentLocation.setAltitude((al2 - al1) * d / tdst + al1);
            currentLocation.setAccuracy(5.0F);
            currentLocation.setSpeed(wheelSpeed);
            currentLocation.setTime(nowMillis());
        }
        // At or past the last point the position is left as it was, while the index is set to the
        // last point. The simulated fix lies on the course by construction, so it is marked on
        // course at distance 0.
        courseIndex = waypt;
        courseLocation = currentLocation;
        onCourse = true;
        distanceToCourse = 0.0;
    }

    /**
     * Like writeLine, but for the calibration file, and it logs a failed write; with no track
     * recorded it does nothing.
     */
    final void writeCalibrationLine(String text) {
        if (calibrationWriter == null) return;
        try {
            calibrationWriter.write(text, 0, text.length());
            calibrationWriter.write('\n');
            calibrationWriter.flush();
        } catch (IOException e) {
            log("write_calibration: " + e.toString());
        }
    }

    /**
     * Appends one line to the track file and flushes each time, so a restart reload sees every
     * point; without a recording it does nothing.
     */
    final void writeGpsLine(String text) {
        if (gpsWriter == null) return;
        try {
            gpsWriter.write(text, 0, text.length());
            gpsWriter.write('\n');
            gpsWriter.flush();
        } catch (IOException e) {
            log("write_gps_line: " + e.toString());
        }
    }

    /**
     * Counts the restart, clears the last-reading times, stops every ANT sensor and starts
     * ServiceTask 4.
     */
    final void restartAnt(String msg) {
        ++antRestartCount;
        hrateLastTime = 0;
        powerLastTime = 0;
        cadenceLastTime = 0;
        logWithTime("ANT:Restart " + antRestartCount + " " + msg);
        antService.stopAll();
        new ServiceTask(4, this).start();
    }

    /**
     * Barometric formula h = 44330 (1 - (p / p0)^(1/5.255)); the exponent is 1/5.255. E.g. 950 hPa
     * against 1013.25 hPa gives about 540 m. With gpsOnlyAltitude the raw fix altitude is returned
     * instead; otherwise the result is -9999.0 until a pressure reading and a calibration exist.
     */
    final double baroAltitude() {
        if (gpsOnlyAltitude) {
            Location loc = currentLocation;
            if (loc != null) return loc.getAltitude();
            return -9999.0;
        }
        if (currentPressure != 0.0F && calibrationCount != 0) {
            return (1.0 - Math.pow(currentPressure / referencePressure, 0.19029495718363465)) * 44330.0;
        }
        return -9999.0;
    }

    /**
     * Sets referencePressure so that the current pressure maps to alt. It rejects an undefined
     * altitude, an accuracy worse than 100 m, and a location within 3 m of the last calibration
     * place.
     */
    final void calibrate(String source, double alt, Location location, double dist, float acc) {
        if (alt == -9999.0) {
            logWithTime("NO CALIBRATION: alt = undefined");
            return;
        }
        if (acc > 100.0F) {
            logWithTime(format2("NO CALIBRATION: acc = %.0f", acc));
            return;
        }
        double baro = baroAltitude();
        if (calibrationLocation != null && location != null) {
            if (location.distanceTo(calibrationLocation) < 3.0F) return;
            // The delta between the new altitude and the current baro altitude is updated only
            // while recording, and only when both this and the previous calibration have a
            // location.
            if (gpsWriter != null) calibrationDelta = (float) (alt - baro);
        }
        // Once points exist, a stored delta beyond 25 m is cut to ±25 and alt moved to match, so
        // one bad reference cannot shift the track by more than that; e.g. a delta of 40 m becomes
        // 25 m and alt becomes baro + 25.
        if (pointCount > 0 && Math.abs(calibrationDelta) > 25.0F) {
            log("CALIBRATION: |delta| > 25.0");
            calibrationDelta = calibrationDelta > 0.0F ? 25.0F : -25.0F;
            alt = calibrationDelta + baro;
        }
        // Inverse of the formula in baroAltitude(): p0 = p / (1 - h / 44330)^5.255. Right after
        // this line, baroAltitude() returns exactly alt for the current pressure. Example: 950 hPa
        // at alt 540 m gives p0 of about 1013.2 hPa.
        referencePressure = (float) (currentPressure / Math.pow(1.0 - alt / 44330.0, 5.255));
        // Every calibration counts, GPS and user ones included, but only location-based ones set
        // calibrationLocation.
        calibrationCount++;
        if (location != null) calibrationLocation = location;

        synchronized (this) {
            log("");
            logWithTime(format2("CALIBRATION %d  %s", calibrationCount, source));
            if (location == null) {
                log("location = null");
            } else {
                if (location == lastKnownLocation) log("location = last_known_loc");
                log(format2("longitude: %.6f ", location.getLongitude()));
                log(format2("latitude:  %.6f ", location.getLatitude()));
            }
            log(format2("altitude:  %.1f", alt));
            log(format2("accuracy:  %.1f", acc));
            log(format2("distance:  %.1f", dist));
            log(format2("pressure:  %.1f", currentPressure));
            log(format2("calibrate: %.1f ---> %.1f", baro, alt));
            log(format2("delta:     %.1f", calibrationDelta));
            log("");
        }

        // A toast reports SRTM3, waypoint and user calibrations, but neither plain GPS ones nor
        // ones taken at the last known location.
        if (location != lastKnownLocation && !source.equals("gps")) {
            if (source.equals("srtm3")) showToast(format2("Altitude %.1f m  (%s)", baroAltitude(), source));
            else showToast(format2("%s  %.1f m", source, baroAltitude()));
        }

        // spread the correction over the points since the last srtm3 calibration
        if (pointCount > 0 && source.equals("srtm3")) {
            // The calibration file gets the point count, distance and delta, and the track file
            // gets a comment line that the reload skips.
            writeCalibrationLine(format2("%d %.0f %.1f", pointCount, distance, calibrationDelta));
            writeGpsLine(format2("#calibration %.1f", calibrationDelta));
            float delta = calibrationDelta;
            int startPoint = calibrationStartPoint;
            calibrationStartPoint = pointCount;
            log("recompute_baro_ascent");
            log("num_points = " + pointCount);
            log("start_point = " + startPoint);
            log(format2("diff = %.2f", delta));
            log(format2("total_ascent (old) : %.1f", ascentTotals[2]));
            // Linear ramp from no change at startPoint to nearly the whole delta at the last
            // point: e.g. start 100, 200 points and a delta of 10 m give point 150 +5 m and point
            // 199 +9.9 m. The baro ascent is then recomputed from scratch with a fixed accuracy of
            // 5 m.
            int n = pointCount - startPoint;
            for (int i = startPoint; i < pointCount; i++) {
                altitudeSamples[i] = (i - startPoint) * delta / n + altitudeSamples[i];
            }
            ascentTotals[2] = 0.0;
            ascentRefAltitude[2] = -9999.0;
            ascentRefDistance[2] = 0.0;
            for (int i = 0; i < pointCount; i++) {
                accumulateAscent(altitudeSamples[i], distanceSamples[i], 5.0F, 2);
            }
            log(format2("total_ascent (new) : %.1f", ascentTotals[2]));
            log("");
        }
    }

    /**
     * Matches NMEA sentences by suffix, so any talker prefix is accepted. An RMC status of V
     * (void) five times in a row reports GNSS lost; any other status reports it available at once
     * and clears the count. GGA field 11, the geoid separation, updates geoidCorrection when it
     * parses to a non-zero, changed value.
     */
    final void parseNmea(String message) {
        if (message == null || message.equals("")) return;
        String[] fields = message.split(",");
        if (fields.length > 2 && fields[0].endsWith("RMC")) {
            // status V = void
            if (fields[2].equals("V")) {
                // Testing == 5 rather than >= 5 fires the change only once; later void sentences
                // do nothing more.
                if (++rmcInvalidCount == 5) setGpsState("NMEA RMC", false);
            } else {
                rmcInvalidCount = 0;
                setGpsState("NMEA RMC", true);
            }
            return;
        }
        if (fields.length >= 12 && fields[0].endsWith("GGA")) {
            float f = 0.0F;
            try {
                f = Float.parseFloat(fields[11]);
            } catch (Exception e) {
            }
            if (f != 0.0F && f != geoidCorrection) {
                logWithTime("geoid correction: " + f);
                geoidCorrection = f;
            }
        }
    }

    /**
     * Every log line goes both to logcat and to the service log file.
     */
    final void log(String msg) {
        if (msg == null) msg = "null";
        Log.v("sTrackService", msg);
        writeLine(serviceLogWriter, msg);
    }

    final void logWithTime(String msg) {
        String time = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
        log(time + " " + msg);
    }

    /**
     * Fills the custom layout of the ongoing notification with two lines. Night mode gets light
     * text and a leading space per line, day mode dark text; a tap opens sTracksActivity, and the
     * accent is green with GNSS and red without. If notify fails, the error is shown as a toast
     * and written with its stack trace to the service log.
     */
    final void showNotification(String s1, String s2) {
        int color;
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            color = 0xFF111111;
        } else {
            s1 = " " + s1;
            s2 = " " + s2;
            color = 0xFFCCCCCC;
        }

        String packageName = getPackageName();
        RemoteViews contentView = new RemoteViews(packageName, 2131296323);

        contentView.setTextColor(2131165483, color);
        contentView.setTextColor(2131165482, color);

        Intent notificationIntent = new Intent(this, sTracksActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // Recent Android versions require a mutability flag on PendingIntents; FLAG_UPDATE_CURRENT
        // reuses an existing matching intent and replaces its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(2131165479, contentIntent);
        contentView.setTextViewText(2131165483, s1);

        SpannableString s = new SpannableString(s2);
        // The ascent arrow from updateNotification is drawn 1.3 times larger; text without the
        // arrow is left plain.
        int location = s2.indexOf("\u2191");
        if (location != -1) {
            s.setSpan(new RelativeSizeSpan(1.3f), location, location + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setTextViewText(2131165482, s);

        if (gpsAvailable)
            notificationBuilder.setColor(0xFF00A000);
        else
            notificationBuilder.setColor(0xFFA00000);

        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(contentView);

        try {
            // NOTIFY_ID is the foreground id, so this updates the foreground notification rather
            // than adding another one.
            notificationManager.notify(NOTIFY_ID, notificationBuilder.build());
        } catch (Exception e) {
            showToast(e.toString());
            log("");
            logWithTime("EXCEPTION");
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            writeLine(serviceLogWriter, stringWriter.toString());
            log("");
        }
    }

    /**
     * Text outside a recording: a missing permission comes first, then the GNSS state when no user
     * is logged in, and otherwise the server host and user name.
     */
    final void updateStatusNotification() {
        String s1 = "sTracks";
        String s2;
        if (!permissionGranted) {
            s2 = "LOCATION: NO PERMISSION";
        } else if (userName.equals("")) {
            s2 = gpsAvailable ? gnssAvailableText : gnssWaitingText;
        } else {
            s1 = serverHost;
            s2 = userName;
        }
        showNotification(s1, s2);
    }

    /**
     * Plays a sound spec: "silent" and "" do nothing, "tts:..." speaks, a built-in name plays a
     * packaged asset, "default" plays the system notification sound, and anything else is parsed
     * as a URI. The volume is sqrt(soundVolume) / 10 of the stream maximum, e.g. 80 with a maximum
     * of 15 gives 13; a silent ringer shows a toast and plays nothing.
     */
    final void playSound(String uriSpec) {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            showToast("RingerMode: Silent");
            return;
        }
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        int volume = (int) (Math.sqrt(soundVolume) / 10.0 * maxVolume);

        log("");
        logWithTime("play_sound");
        log("uri = " + uriSpec);
        log("vol = " + volume + " / " + maxVolume);
        // Checked after logging, so a muted request still appears in the log.
        if (volume == 0) return;
        if (uriSpec.equals("silent")) return;
        if (uriSpec.equals("")) return;

        // "tts:text" or "tts:title:text"
        if (uriSpec.startsWith("tts:") && uriSpec.length() > 4) {
            String signal = uriSpec.substring(4);
            int i0 = signal.indexOf(":");
            // Without a second colon the whole text is the head and the tail is empty; e.g.
            // "tts:Notice:Course found" gives the head "Notice" and the tail "Course found".
            if (i0 == -1) {
                tts = new TextToSpeech(this, new TtsSpeaker(this, volume, signal, ""));
            } else {
                String head = signal.substring(0, i0);
                String tail = signal.substring(i0 + 1);
                tts = new TextToSpeech(this, new TtsSpeaker(this, volume, head, tail));
            }
            return;
        }

        String packageName = getPackageName();
        String ringtoneFilename = null;

        if (uriSpec.equals("beep")) {
            // Some built-in sounds are damped; e.g. 13 * 0.6 = 7.8, stored back into an int, gives
            // 7.
            volume *= 0.6f;
            ringtoneFilename = "beep1000.mp3";
        } else if (uriSpec.equals("ecg")) {
            volume *= 0.7f;
            ringtoneFilename = "ecg3500.mp3";
        } else if (uriSpec.equals("theetone")) {
            volume *= 0.7f;
            ringtoneFilename = "theetone.mp3";
        } else if (uriSpec.equals("soft_bell")) {
            volume *= 0.7f;
            ringtoneFilename = "soft_bell.mp3";
        } else if (uriSpec.equals("jodel")) {
            ringtoneFilename = "jodel.mp3";
        } else if (uriSpec.equals("hawkcall")) {
            ringtoneFilename = "hawkcall.mp3";
        } else if (uriSpec.equals("cowbell")) {
            ringtoneFilename = "cowbell.mp3";
        } else if (uriSpec.equals("arcturus")) {
            ringtoneFilename = "arcturus.ogg";
        }

        Uri myUri;
        if (ringtoneFilename != null) {
            // Assets are copied into tmpDir and served through FileProvider with the package name
            // as authority, so MediaPlayer can open them by content URI.
            File ringtoneFile = new File(tmpDir, ringtoneFilename);
            mediaCache.copyAsset(ringtoneFile, "audio/" + ringtoneFilename);
            myUri = FileProvider.getUriForFile(this, packageName, ringtoneFile);
        } else if (uriSpec.equals("default")) {
            myUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else {
            myUri = Uri.parse(uriSpec);
        }

        // The player is given STREAM_MUSIC, while setStreamVolume below sets the stream chosen in
        // onCreate, so the two have to stay the same; the volume change applies to the whole
        // stream.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, myUri);
            mediaPlayer.prepare();
        } catch (Exception e) {
            log("MediaPlayer Exception");
            log(e.toString());
            // A failed prepare releases the player and clears the field, so later code sees no
            // player.
            mediaPlayer.release();
            mediaPlayer = null;
            showToast("Cannot play " + uriSpec);
            return;
        }
        audioManager.setStreamVolume(streamType, volume, 0);
        mediaPlayer.setOnCompletionListener(new SoundCompletionListener(this));
        ++playCount;
        mediaPlayer.start();
    }

    /**
     * Loads all settings from the preferences into fields and logs each one. Some defaults differ
     * from the field initialisers, e.g. ascent_eps 5 and user_hrate_limit 170, so the values after
     * this call are the ones that count. Both notify thresholds restart at one interval, and the
     * 16 sound slots default to "silent".
     */
    final void readConfig() {
        logWithTime("read config");
        log("");
        language = prefs.getString("language", "English");
        // Only Deutsch changes the status texts; any other language keeps the English ones set at
        // construction.
        if (language.equals("Deutsch")) {
            gnssAvailableText = "GNSS Signal verf\u00fcgbar";
            gnssWaitingText = "Warten auf GNSS Signal.";
            locationDisabledText = "Standortabfragen sind\ndeaktiviert - bitte einschalten.";
        }

        synchronized (this) {
            String s = prefs.getString("server_host", null);
            if (s != null) serverHost = s;
            log("server_host = " + serverHost);
            srtm3Url = prefs.getString("srtm3_url", defaultSrtm3Url);
            log("srtm3_url = " + srtm3Url);

            userName = prefs.getString("user", "");
            log("user_name = " + userName);
            trackingName = userName;
            log("tracking_name = " + trackingName);

            liveTracking = prefs.getBoolean("live_tracking", false);
            log("live_tracking = " + liveTracking);
            useSrtm3 = prefs.getBoolean("use_srtm3_altitude", true);
            log("use_srtm3_altitude = " + useSrtm3);
            useBaro = prefs.getBoolean("use_barometer_altitude", true);
            log("use_barometer_altitude = " + useBaro);

            lapAutoMode = prefs.getInt("lap_auto_mode", 0);
            log("lap_auto_mode = " + lapAutoMode);
            lapAutoTime = prefs.getInt("lap_auto_time", 0);
            log("lap_auto_time = " + lapAutoTime);
            lapAutoDistance = prefs.getInt("lap_auto_dist", 0);
            log("lap_auto_dist = " + lapAutoDistance);

            srtm3CalibrationDist = prefs.getFloat("srtm3_calibration_dist", 1.0F);
            log("srtm3_calibration_dist = " + srtm3CalibrationDist);

            accuracyFilter = prefs.getFloat("accuracy_filter", 50.0F);
            log(format2("accuracy_filter = %5.2f", accuracyFilter));

            ascentEpsilon = prefs.getFloat("ascent_eps", 5.0F);
            log(format2("ascent_eps = %5.2f", ascentEpsilon));
            log(format2("baro_eps   = %5.2f", ascentEpsilon * 0.9F));
            log(format2("srtm3_eps  = %5.2f", ascentEpsilon * 5.0F));
            log(format2("gps_eps    = %5.2f", ascentEpsilon * 11.5F));

            pointMinDistance = prefs.getFloat("point_mindist", 5.0F);
            log("point_mindist  = " + pointMinDistance);
            breakLimit = prefs.getLong("break_limit", 10000L);
            log("break_limit = " + breakLimit);

            hrateLimit = prefs.getInt("user_hrate_limit", 170);
            log("user_hrate_limit  = " + hrateLimit);
            hrateLow = hrateLimit - 10;
            hrateAlarm = hrateLimit;

            // The defaults are 1000, 1500 and 2000 m; entry 3 keeps its 100000 sentinel.
            for (int i = 0; i < 3; ++i) {
                int limit = prefs.getInt("ascent_limit" + i, i * 500 + 1000);
                ascentLimits[i] = limit;
                log("ascent_limit" + i + "  = " + limit);
            }

            distanceNotifyInterval = prefs.getInt("distance_notify_interval", 100);
            log("distance_notify_interval  = " + distanceNotifyInterval);
            distanceNotifyNext = distanceNotifyInterval;

            ascentNotifyInterval = prefs.getInt("ascent_notify_interval", 100);
            log("ascent_notify_interval  = " + ascentNotifyInterval);
            ascentNotifyNextValue = ascentNotifyInterval;

            hrateAddress = prefs.getString("bt_hrate_connect_address", "");
            log("bt_hrate_connect_address = " + hrateAddress);
            hrateAutoConnect = prefs.getBoolean("bt_hrate_auto_connect", true);
            log("bt_hrate_auto_connect = " + hrateAutoConnect);

            powerAutoConnect = prefs.getBoolean("bt_power_auto_connect", true);
            log("bt_power_auto_connect = " + powerAutoConnect);
            powerAddress = prefs.getString("bt_power_connect_address", "");
            log("bt_power_connect_address = " + powerAddress);

            cadenceAutoConnect = prefs.getBoolean("bt_cadence_auto_connect", true);
            log("bt_cadence_auto_connect = " + cadenceAutoConnect);
            cadenceAddress = prefs.getString("bt_cadence_connect_address", "");
            log("bt_cadence_connect_address = " + cadenceAddress);

            tempAutoConnect = prefs.getBoolean("bt_temperature_auto_connect", true);
            log("bt_temperature_auto_connect = " + tempAutoConnect);
            tempAddress = prefs.getString("bt_temperature_connect_address", "");
            log("bt_temperature_connect_address = " + tempAddress);

            fitnessAutoConnect = prefs.getBoolean("bt_fitness_auto_connect", true);
            log("bt_fitness_auto_connect = " + fitnessAutoConnect);
            fitnessAddress = prefs.getString("bt_fitness_connect_address", "");
            log("bt_fitness_connect_address = " + fitnessAddress);

            hrateName = prefs.getString("ant_hrate_connect_name", "");
            log("ant_hrate_connect_name  = " + hrateName);
            powerName = prefs.getString("ant_power_connect_name", "");
            log("ant_power_connect_name  = " + powerName);
            cadenceName = prefs.getString("ant_cadence_connect_name", "");
            log("ant_cadence_connect_name  = " + cadenceName);
            tempName = prefs.getString("ant_temp_connect_name", "");
            log("ant_temp_connect_name  = " + tempName);

            soundVolume = prefs.getInt("acoustic_signals_volume", 80);
            // The value is capped at 100 from above only.
            if (soundVolume > 100) soundVolume = 100;
            log("acoustic_signals_volume = " + soundVolume);

            soundUris = new String[16];
            for (int i = 0; i < soundUris.length; ++i) {
                soundUris[i] = prefs.getString("sound_uri" + i, "silent");
                log("sound_uri" + i + " = " + soundUris[i]);
            }
        }
    }

    /**
     * Doubles both sample arrays and copies the filled part, e.g. from 1024 to 2048 slots, so
     * appends cost amortised constant time.
     */
    final void growBuffers() {
        final int n = altitudeSamples.length;
        final int m = n + n;

        log("");
        log("resize vector: sz = " + m);
        float[] vector = altitudeSamples;
        altitudeSamples = new float[m];
        for (int i = 0; i < n; ++i) {
            altitudeSamples[i] = vector[i];
        }

        vector = distanceSamples;
        distanceSamples = new float[m];
        for (int i = 0; i < n; ++i) {
            distanceSamples[i] = vector[i];
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        logWithTime("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The set-up order matters: log writers first so later steps are logged, preferences before
     * anything that reads them, the SRTM3 cache before the last-known lookup, and the notification
     * before startForeground. Then come sensors, Bluetooth clients, NMEA and location listeners,
     * last-known fixes and receivers; a leftover current track is replayed and resumed; last come
     * the ticker, the HRV buffer and ANT.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        Context context = getBaseContext();
        mediaCache = new media.MediaCache(context);

        // The permission result is read once; a grant given later is not seen by this instance.
        permissionGranted = checkPermission(REQUEST_FINE_LOCATION, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        // Version code divided by 1000, e.g. 1234 gives 1.234, used in the log header and in live
        // points.
        appVersion = version.VersionInfo.getVersionCode(this) * 0.001F;

        appDir = getFilesDir();
        gpsDir = new File(appDir, "gps");
        logDir = new File(appDir, "log");
        tmpDir = new File(appDir, "tmp");
        srtm3Dir = new File(appDir, "srtm3");
        waypointDir = new File(appDir, "WayPoints");

        serviceLogFile = new File(logDir, "service_log.txt");
        bluetoothLogFile = new File(logDir, "bluetooth_log.txt");

        gpsFile = new File(gpsDir, "current_track.gps");
        calibrationFile = new File(gpsDir, "current_track.cal");
        courseFile = new File(appDir, "current_course.trk");

        // The current track file exists only between "begin" and "finish" or "exit", which rename
        // it, so finding it here means the service was restarted in the middle of a track.
        boolean fileExists = gpsFile.exists();
        gpsWriter = null;
        serviceLogWriter = null;
        bluetoothLogWriter = null;

        try {
            // The log files are opened without append, so each start begins them empty; if opening
            // fails, the writers stay null and writeLine skips them.
            serviceLogWriter = new FileWriter(serviceLogFile);
            bluetoothLogWriter = new FileWriter(bluetoothLogFile);
        } catch (IOException e) {
            showToast(e.toString());
        }

        log("");
        log(format2("sTracks-%.3f DataService ", appVersion));
        String logmsg1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        if (fileExists) logmsg1 = logmsg1 + "  restart";
        else logmsg1 = logmsg1 + "  start";
        log("--------------------------------");
        log("");
        log(logmsg1);
        log("");

        prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        readConfig();

        // ServiceTask 0 starts right after the settings are read.
        new ServiceTask(0, this).start();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        streamType = AudioManager.STREAM_MUSIC;
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        String url3 = srtm3Url;
        if (url3.startsWith("xs:")) url3 += "/data/SRTM3/all";
        logWithTime("SRTM3 Matrix");
        log("url = " + url3);
        srtm3Cache = new Srtm3Cache(this, srtm3Dir, url3);
        altitudeHistory = new AltitudeHistory();

        trackName = "";
        trackName16 = "";
        currentLocation = null;
        theme.ThemeHelper.setColor(getBaseContext(), 2131099762, 0xFFA00000);
        theme.ThemeHelper.setColor(getBaseContext(), 2131099761, 0xFF00A000);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so fixes keep being
        // processed; it is held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyPowerManagerTag1");
        wakeLock.acquire();

        log("");
        logWithTime("start notification");

        notificationManager = NotificationManagerCompat.from(this);

        // Channels exist only from API 26. The status channel is low importance and has no sound,
        // so its frequent updates make no noise; the popup channel is high importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "sTracks Data Service",
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);

            NotificationChannel popupChannel = new NotificationChannel(POPUP_CHANNEL_ID, "sTracks Popup Data Service",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(popupChannel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setContentTitle("sTracks");
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setSmallIcon(2131099659);
        notificationBuilder.setOngoing(true);

        updateStatusNotification();

        // From API 29 the foreground service types declared in the manifest are passed along.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFY_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        else
            startForeground(NOTIFY_ID, notificationBuilder.build());

        logWithTime("barometer listener");
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Without a pressure sensor no listener is registered and all baro paths stay off.
        if (pressureSensor != null) {
            sensorManager.registerListener(pressureListener = new PressureListener(this), pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Six Bluetooth clients, one per kind, each opened with its kind's auto-connect
        // preference, except "any", which is always off, and "fit", which is always on here.
        anyClient = new BleSensor(this, this, "any", 0);
        anyClient.setAutoConnect(false);
        anyClient.open();
        hrateClient = new BleSensor(this, this, "hrt", 1);
        hrateClient.setAutoConnect(hrateAutoConnect);
        hrateClient.open();
        powerClient = new BleSensor(this, this, "pwr", 2);
        powerClient.setAutoConnect(powerAutoConnect);
        powerClient.open();
        cadenceClient = new BleSensor(this, this, "cad", 3);
        cadenceClient.setAutoConnect(cadenceAutoConnect);
        cadenceClient.open();
        tempClient = new BleSensor(this, this, "tmp", 4);
        tempClient.setAutoConnect(tempAutoConnect);
        tempClient.open();
        fitnessClient = new BleSensor(this, this, "fit", 5);
        fitnessClient.setAutoConnect(true);
        fitnessClient.open();

        log("");
        logWithTime("Location Manager");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        String gpsServiceName = GpsService.class.getName();
        boolean gpsServiceIsRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // On newer platforms getRunningServices returns only the caller's own services, which
        // still covers GpsService of this app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(1000)) {
            if (gpsServiceName.equals(service.service.getClassName())) {
                gpsServiceIsRunning = true;
                break;
            }
        }

        // The GPS test provider is removed only when GpsService is not running, so a running
        // GpsService keeps it; an exception, e.g. when no test provider exists, is ignored.
        if (!gpsServiceIsRunning) {
            try {
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                //do nothing
            }
        }

        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        logWithTime("PROVIDER: enabled=" + gpsProviderEnabled);

        // With the GPS provider off, a toast asks the user to switch it on, and a ToastRunnable
        // carrying the location-settings intent is posted 2 s later.
        if (!gpsProviderEnabled) {
            showToast(locationDisabledText);
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainHandler.postDelayed(new ToastRunnable(this, intent, 0), 2000L);
        }

        logWithTime("Add NMEA Listener");
        boolean nmeaAdded;
        // From API 24 the OnNmeaMessageListener overload is used; older versions reach the
        // GpsStatus.NmeaListener overload by reflection, and any failure leaves nmeaAdded false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmeaListener = new NmeaMessageListener(this);
            nmeaAdded = locationManager.addNmeaListener(nmeaListener);
        } else {
            legacyNmeaListener = new LegacyNmeaListener(this);
            nmeaAdded = false;
            try {
                nmeaAdded = (Boolean) LocationManager.class
                        .getMethod("addNmeaListener", GpsStatus.NmeaListener.class)
                        .invoke(locationManager, legacyNmeaListener);
            } catch (Exception e) {
                // add NMEA Listener failed
            }
        }
        if (!nmeaAdded) {
            log("Adding NMEA-Listener failed");
        }

        // Availability starts as false, so the first valid RMC sentence triggers the change and
        // its signal.
        gpsAvailable = false;
        logWithTime("Location Listener");
        locationListener = new LocationUpdateListener(this);
        try {
            // Asks for updates every updateIntervalMs with no minimum distance; an exception, e.g.
            // a SecurityException without permission, is logged and the service runs on without
            // fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs, 0.0F, locationListener);
        } catch (Exception e) {
            log("requestLocationUpdates: " + e.toString());
        }
        log("");
        log("Last Known Locations");

        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gpsLocation != null) {
            // The last known GPS altitude is corrected by the current geoidCorrection, which is
            // still the default here because no GGA sentence has arrived yet.
            gpsLocation.setAltitude(gpsLocation.getAltitude() - geoidCorrection);
            String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(gpsLocation.getTime()));
            log("GPS " + d);
            log(format2("%.6f / %.6f / %3.0f acc: %.0f", gpsLocation.getLatitude(), gpsLocation.getLongitude(),
                    gpsLocation.getAltitude(), gpsLocation.getAccuracy()));
            log("");
        }

        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (networkLocation != null) {
            String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(networkLocation.getTime()));
            log("NET " + d);
            log(format2("%.6f / %.6f / %3.0f acc: %.0f", networkLocation.getLatitude(), networkLocation.getLongitude(),
                    networkLocation.getAltitude(), networkLocation.getAccuracy()));
            log("");
        }

        long gpsTime = gpsLocation == null ? 0L : gpsLocation.getTime();
        long netTime = networkLocation == null ? 0L : networkLocation.getTime();
        // The newer of the two fixes wins; if neither exists, homeLocation or an empty Location is
        // used, so lastKnownLocation is never null after this.
        lastKnownLocation = netTime > gpsTime ? networkLocation : gpsLocation;

        if (lastKnownLocation == null) {
            if (homeLocation != null) lastKnownLocation = homeLocation;
            else lastKnownLocation = new Location(LocationManager.GPS_PROVIDER);
        }

        currentLocation = lastKnownLocation;
        // Starts the SRTM3 lookup for the starting place early, so the data may be ready when
        // fixes arrive.
        if (useSrtm3 && lastKnownLocation != null) {
            srtm3Cache.lookupAltitude(lastKnownLocation);
        }

        // One StatusReceiver class serves both broadcasts; the second argument tells them apart.
        batteryReceiver = new StatusReceiver(this, 0);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        connectivityReceiver = new StatusReceiver(this, 1);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // a current track file exists: the service was restarted, reload the track
        if (fileExists) {
            // Replays the unfinished track file to rebuild distance, breaks, ascent totals, the
            // sample arrays and the lap and notify thresholds, as if the points had been recorded
            // live, but without sounds.
            logWithTime("Service Restart");
            logWithTime("reload_gps: " + gpsFile.getPath());

            trackName = "";
            trackName16 = "";
            pointCount = 0;
            distance = 0;
            gpsCount = 0;
            breakCurrent = 0;
            breakTotal = 0;
            String firstLine = null;
            lastPoint = null;
            lastPointDistance = 0;

            // All three altitude sources start without a reference, as after "begin".
            for (int li = 0; li < 3; ++li) {
                ascentRefAltitude[li] = -9999.0;
                ascentRefDistance[li] = 0.0;
                ascentTotals[li] = 0.0;
                descentTotals[li] = 0.0;
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(gpsFile));
                firstLine = reader.readLine();
            } catch (IOException e) {
                log("reload_gps: " + e.toString());
            }

            if (firstLine != null) {
                trackName = firstLine;
                trackName16 = firstLine;
                log("name = " + trackName);
                // A name line of 16 characters is parsed as a time to the minute, any other as a
                // time to the second; a name that does not parse leaves trackStartTime unchanged
                // and is only logged.
                if (trackName16.length() > 16) trackName16 = trackName16.substring(0, 16);

                SimpleDateFormat sdf;
                if (trackName.length() == 16)
                    sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                else
                    sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                Date date = null;
                try {
                    date = sdf.parse(trackName);
                } catch (Exception e) {
                    log("reload_gps: " + e.toString());
                }
                if (date != null) trackStartTime = date.getTime();

                log("track_begin_time = " + sdf.format(trackStartTime));
                currentTime = trackStartTime;
                lapStartTime = trackStartTime;

                log("read gps file: " + gpsFile.getName());
                while (true) {
                    String line;
                    try {
                        line = reader.readLine();
                    } catch (IOException e) {
                        log("reload_gps: " + e.toString());
                        line = null;
                    }

                    if (line == null) {
                        // At end of file the lap start moves forward in whole laps; e.g. with
                        // 60-minute laps and 2.5 h of track it moves by two laps and lapCount
                        // rises by 2.
                        if (lapAutoMode == 1) {
                            long timePeriod = lapAutoTime * 60000;
                            while (currentTime > lapStartTime + timePeriod) {
                                lapStartTime = lapStartTime + timePeriod;
                                lapCount += 1;
                            }
                        }
                        if (lapAutoMode == 2) {
                            int piece = lapAutoDistance * 1000;
                            while (distance > lapStartDistance + piece) {
                                lapStartDistance = lapStartDistance + piece;
                                lapCount += 1;
                            }
                        }

                        double ascent = ascentTotals[0];
                        if (useSrtm3) ascent = ascentTotals[1];
                        if (pressureSensor != null && useBaro) ascent = ascentTotals[2];

                        // Notify thresholds are rebuilt as the first multiple above the replayed
                        // values, e.g. interval 10 km and 23.4 km give 30, so passed announcements
                        // are not repeated.
                        distanceNotifyNext = 0;
                        while (distance >= distanceNotifyNext * 1000) {
                            distanceNotifyNext += distanceNotifyInterval;
                        }

                        ascentNotifyNextValue = 0;
                        while (ascent >= ascentNotifyNextValue) {
                            ascentNotifyNextValue += ascentNotifyInterval;
                        }

                        // Limits already passed are skipped; the 100000 sentinel ends the loop.
                        ascentLimitIndex = 0;
                        while (ascent >= ascentLimits[ascentLimitIndex]) {
                            ++ascentLimitIndex;
                        }

                        long totalTime = currentTime - trackStartTime;
                        log("gps_count  = " + gpsCount);
                        log("num_points = " + pointCount);
                        log("track_begin_time: " + sdf.format(trackStartTime));
                        log("current_time: " + sdf.format(currentTime));
                        log("total_time = " + formatDuration(totalTime));
                        log(format2("total_dist = %.2f km", distance / 1000.0F));
                        log(format2("ascent[0] = %.2f m", ascentTotals[0]));
                        log(format2("ascent[1] = %.2f m", ascentTotals[1]));
                        log(format2("ascent[2] = %.2f m", ascentTotals[2]));
                        log("end of reload_gps");
                        try {
                            reader.close();
                        } catch (IOException e) {
                            log("reload_gps: " + e.toString());
                        }
                        break;
                    }

                    // gps:disabled in the header means the track was recorded indoors: location
                    // updates stop and indoor mode resumes.
                    if (line.equals("gps:enabled")) continue;

                    if (line.equals("gps:disabled")) {
                        gpsEnabled = false;
                        locationManager.removeUpdates(locationListener);
                        setGpsState("gps:disable", false);
                        indoorMode = true;
                        continue;
                    }

                    // skip comments and empty lines
                    if (line.length() == 0 || line.charAt(0) == '#') continue;

                    long utcTime = 0;
                    double lon = 0;
                    double lat = 0;
                    double geoidAlt = 0;
                    double srtm3Alt = 0;
                    double barAlt = 0;
                    float acc = -1;
                    float dst = 0;
                    float spd = 0;
                    float barPressure = 0;

                    // fields not read because of a parse error stay 0 (accuracy -1, no fix),
                    // a line with missing fields is skipped
                    int oldIndex = 0;
                    int newIndex;
                    try {
                        // time
                        newIndex = line.indexOf(" ", oldIndex);
                        // A line that lacks any space-separated field before the temperature is
                        // skipped by continue before it is counted.
                        if (newIndex == -1) continue;
                        utcTime = Long.parseLong(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // longitude
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        lon = Double.parseDouble(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // latitude
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        lat = Double.parseDouble(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // altitude
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        geoidAlt = Double.parseDouble(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // accuracy
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        acc = Float.parseFloat(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // gps altitude (not used)
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        Double.parseDouble(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // srtm3 altitude
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        srtm3Alt = Double.parseDouble(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // barometer altitude
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        barAlt = Double.parseDouble(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // distance
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        dst = Float.parseFloat(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // speed
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        spd = Float.parseFloat(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // pressure
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        barPressure = Float.parseFloat(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // heart rate
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        Integer.parseInt(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // power
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        Integer.parseInt(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // cadence
                        newIndex = line.indexOf(" ", oldIndex);
                        if (newIndex == -1) continue;
                        Float.parseFloat(line.substring(oldIndex, newIndex));
                        oldIndex = newIndex + 1;

                        // temperature
                        Float.parseFloat(line.substring(oldIndex));
                    } catch (Exception e) {
                        log("reload_gps: " + e.toString());
                    }

                    // gpsCount counts every parsed data line, pointCount only those with an
                    // accuracy of 0 or more.
                    ++gpsCount;
                    if (acc < 0) continue; // invalid gps fix

                    ++pointCount;

                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setTime(utcTime);
                    loc.setLongitude(lon);
                    loc.setLatitude(lat);
                    loc.setAltitude(geoidAlt);
                    loc.setAccuracy(acc);
                    loc.setSpeed(spd);

                    currentTime = utcTime;
                    // The last replayed pressure stays in currentPressure until the sensor
                    // reports.
                    currentPressure = barPressure;

                    if (lastPoint == null) {
                        lastPoint = loc;
                    } else {
                        long dt = utcTime - lastPoint.getTime();
                        // Unlike live recording, the step comes from the recorded cumulative
                        // distance column rather than from positions, so the rebuilt distance
                        // follows the saved one under the same movement threshold.
                        double dl = dst - lastPointDistance;
                        double eps = acc < pointMinDistance ? pointMinDistance : acc;
                        if (dl < eps) {
                            breakCurrent = dt;
                        } else {
                            distance += dl;
                            accumulateAscent(geoidAlt, distance, acc, 0);
                            accumulateAscent(srtm3Alt, distance, acc, 1);
                            if (pressureSensor != null) accumulateAscent(barAlt, distance, acc, 2);
                            if (breakCurrent >= breakLimit) {
                                breakTotal += dt;
                            }
                            breakCurrent = 0;
                            lastPoint = loc;
                            lastPointDistance = dst;
                        }
                    }

                    // pointCount is already incremented, so the point goes to index pointCount -
                    // 1; e.g. with 1024 slots, the 1025th point grows the arrays before it is
                    // stored at index 1024.
                    if (pointCount > altitudeSamples.length) {
                        growBuffers();
                    }

                    altitudeSamples[pointCount - 1] = (float) barAlt;
                    distanceSamples[pointCount - 1] = distance;
                }
            }
            // resumeTrack reopens both files in append mode, so recording continues in the same
            // files.
            resumeTrack();

            String logmsg = "service_restart ";
            Date today = Calendar.getInstance().getTime();
            logmsg += new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today);
            // The restart is reported to the tracking server, under the same online and
            // live-tracking checks as any upload.
            sendTracking(logmsg);
        }

        // TickTimer with 1000, kept in ticker so that onDestroy can cancel it.
        ticker = new TickTimer(this, 1000);
        ticker.start();

        broadcastProviderState();

        // The HRV buffer is created before ANT starts.
        hrvBuffer = new com.cyratia.share1.ant.HrvBuffer();
        log("");
        logWithTime("Start ANT+ Scanning.");
        startAnt();

        new ServiceTask(1, this).start();

        // A missing gps folder is reported in a high-importance popup, only from API 26, where the
        // popup channel exists.
        if (!gpsDir.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder errorNotificationBuilder = new NotificationCompat.Builder(this, POPUP_CHANNEL_ID);
            errorNotificationBuilder.setSmallIcon(2131099659);
            errorNotificationBuilder.setContentTitle("sTracks Error");
            errorNotificationBuilder.setContentText("App-Folder not existing.");
            errorNotificationBuilder.setColor(0xFFA00000);

            NotificationCompat.InboxStyle errorStyle = new NotificationCompat.InboxStyle();
            errorStyle.addLine("App-Folder not existing.");

            errorNotificationBuilder.setStyle(errorStyle);
            notificationManager.notify(NOTIFY_ERROR_ID, errorNotificationBuilder.build());
        }

        logWithTime("onCreate finished");
    }

    /**
     * Undoes onCreate: cancels the ticker and notifications, removes the NMEA, location and
     * pressure listeners, disconnects and closes each Bluetooth client, unregisters the receivers,
     * releases the wake lock and stops ProviderService; after super.onDestroy, ServiceTask 3 is
     * started with setSynchronous applied.
     */
    @Override
    public final void onDestroy() {
        logWithTime("onDestroy");
        ticker.cancel();
        notificationManager.cancel(NOTIFY_ID);
        notificationManager.cancel(NOTIFY_ERROR_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener);
            }
        } else {
            if (legacyNmeaListener != null) {
                try {
                    LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class)
                            .invoke(locationManager, legacyNmeaListener);
                } catch (Exception e) {
                    // remove NMEA Listener failed
                }
            }
        }
        locationManager.removeUpdates(locationListener);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(pressureListener);
        hrateClient.disconnect();
        hrateClient.close();
        powerClient.disconnect();
        powerClient.close();
        cadenceClient.disconnect();
        cadenceClient.close();
        tempClient.disconnect();
        tempClient.close();
        fitnessClient.disconnect();
        fitnessClient.close();
        anyClient.disconnect();
        anyClient.close();

        unregisterReceiver(batteryReceiver);
        unregisterReceiver(connectivityReceiver);

        wakeLock.release();

        stopService(new Intent(this, ProviderService.class));
        super.onDestroy();

        task.BackgroundTask stopTask = new ServiceTask(3, this);
        stopTask.setSynchronous();
        stopTask.start();
    }

    @Override
    public final void onLowMemory() {
        logWithTime("onLowMemory");
        super.onLowMemory();
    }

    /**
     * Dispatches one command from the "cmd" extra with "param1" and "param2". Two separate
     * if-chains test the name, but each name is tested in only one of them, so a command runs a
     * single branch; every command, a course without points included, ends by refreshing the
     * notification. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, and then every command is
        // empty.
        super.onStartCommand(intent, flags, startId);

        String cmd = "";
        String p1 = "";
        String p2 = "";
        if (intent != null) {
            if (intent.hasExtra("cmd")) cmd = intent.getStringExtra("cmd");
            if (intent.hasExtra("param1")) p1 = intent.getStringExtra("param1");
            if (intent.hasExtra("param2")) p2 = intent.getStringExtra("param2");
        }
        // For update_config only the command name is logged, not its settings string.
        if (cmd.equals("update_config")) logWithTime("cmd: " + cmd);
        else logWithTime("cmd: " + cmd + " " + p1 + " " + p2);

        if (cmd.equals("crash")) {
            playSound(null);
        }

        if (cmd.equals("load_current_course")) {
            // The new course replaces the old one before loading, so a load without points leaves
            // no course; the file is read into a list and turned into an array.
            Course loaded = new Course();
            course = loaded;
            ArrayList<CoursePoint> list = new ArrayList<>();
            new CourseLoader(loaded, courseFile, list).load();
            loaded.points = list.toArray(new CoursePoint[list.size()]);
            // A missing or empty course file gives no points: no course is followed.
            if (loaded.points.length == 0) {
                course = null;
                log("load_current_course: no course points");
                updateNotification();
                return START_STICKY;
            }
            // Fetches SRTM3 data for the course start early.
            Location loc = course.locationAt(0);
            if (loc != null) srtm3Cache.lookupAltitude(loc);

            log("");
            log("Course  " + course.name);
            log("size = " + course.points.length);
            log("dist = " + course.points[course.points.length - 1].distance);
            log("asc  = " + course.points[course.points.length - 1].ascent);

            // reverse walks the points backwards and turns each distance into the total minus the
            // original, e.g. 2500 m on a 10,000 m course becomes 7500 m; ascent is then
            // recomputed, because climbs become descents.
            if (p1.equals("reverse")) {
                Course crs = course;
                CoursePoint[] old = crs.points;
                double tdst = old[old.length - 1].distance;
                int n = old.length;
                crs.points = new CoursePoint[n];
                for (int i = 0; i < n; ++i) {
                    CoursePoint cp = old[n - i - 1];
                    crs.points[i] = new CoursePoint(cp.location, tdst - cp.distance, 0.0);
                }

                // compute new ascent values
                double eps = 0.9f;
                // Same rules as accumulateAscent with a 0.9 m threshold: a step counts once its
                // distance exceeds the point accuracy (at least 5 m), climbs with a slope under
                // 0.5 are added, and the reference wp1 moves only on a change of at least 0.9 m.
                double totalAscent = 0;
                CoursePoint wp1 = crs.points[0];
                wp1.ascent = 0.0;
                for (int i = 1; i < crs.points.length; ++i) {
                    CoursePoint wp2 = crs.points[i];

                    double deltaDst = wp2.distance - wp1.distance;
                    double deltaAlt = wp2.location.getAltitude() - wp1.location.getAltitude();

                    double locationAccuracy = wp2.location.getAccuracy();
                    if (locationAccuracy < 5.0F) locationAccuracy = 5.0F;
                    if (deltaDst > locationAccuracy) {
                        double slope = deltaAlt / deltaDst;
                        if (Math.abs(deltaAlt) >= eps) {
                            if (Math.abs(slope) < 0.5 && deltaAlt > 0) {
                                totalAscent = totalAscent + deltaAlt;
                            }
                            wp1 = wp2;
                        }
                    }
                    wp2.ascent = totalAscent;
                }

                showToast("Course reversed)");
                log("course reversed");
            }
            // -1 makes the next update search the course from its start.
            courseIndex = -1;

        } else if (cmd.equals("update_config")) {
            // update_config carries "key=value" pairs separated by ";"; a pair without "=", or
            // with more than one, gives an empty value, and unknown keys are ignored. Unlike
            // readConfig, a new notify interval takes effect only after the current threshold is
            // passed.
            int slot = -1;

            // param1: key1=val1;key2=val2;...
            String[] entries = p1.split(";");

            for (int i = 0; i < entries.length; ++i) {
                String[] pair = entries[i].split("=");
                String key = pair[0];
                String val = pair.length == 2 ? pair[1] : "";

                if (key.equals("user")) {
                    userName = val;
                    trackingName = val;
                } else if (key.equals("language")) {
                    language = val;
                } else if (key.equals("live_tracking")) {
                    liveTracking = val.equals("true");
                } else if (key.equals("acoustic_signals_volume")) {
                    soundVolume = Integer.parseInt(val);
                    if (soundVolume > 100) soundVolume = 100;
                } else if (key.equals("server_host")) {
                    serverHost = val;
                } else if (key.equals("srtm3_url")) {
                    srtm3Url = val;
                } else if (key.equals("use_srtm3_altitude")) {
                    useSrtm3 = val.equals("true");
                } else if (key.equals("use_barometer_altitude")) {
                    useBaro = val.equals("true");
                } else if (key.equals("accuracy_filter")) {
                    accuracyFilter = Float.parseFloat(val);
                } else if (key.equals("ascent_eps")) {
                    ascentEpsilon = Float.parseFloat(val);
                } else if (key.equals("srtm3_calibration_dist")) {
                    srtm3CalibrationDist = Float.parseFloat(val);
                } else if (key.equals("point_mindist")) {
                    pointMinDistance = Float.parseFloat(val);
                } else if (key.equals("break_limit")) {
                    breakLimit = Long.parseLong(val);
                } else if (key.startsWith("sound_uri")) {
                    slot = -1;
                    try {
                        // The slot number follows the prefix, e.g. "sound_uri12" is slot 12; a bad
                        // number stays -1 and is reported by toast.
                        slot = Integer.parseInt(key.replace("sound_uri", ""));
                    } catch (NumberFormatException e) {
                    }
                    if (slot >= 0 && slot < soundUris.length)
                        soundUris[slot] = val;
                    else
                        showToast("sound: illegal index = " + slot);
                } else if (key.equals("user_hrate_limit")) {
                    hrateLimit = Integer.parseInt(val);
                    hrateLow = hrateLimit - 10;
                    hrateAlarm = hrateLimit;
                }
                // ascent_limits holds three space-separated numbers, e.g. "1000 1500 2000"; the
                // fourth, sentinel entry is kept.
                if (key.equals("ascent_limits")) {
                    String[] a = val.split(" ");
                    ascentLimits[0] = Integer.parseInt(a[0].trim());
                    ascentLimits[1] = Integer.parseInt(a[1].trim());
                    ascentLimits[2] = Integer.parseInt(a[2].trim());
                } else if (key.equals("ascent_notify_interval")) {
                    ascentNotifyInterval = Integer.parseInt(val);
                } else if (key.equals("distance_notify_interval")) {
                    distanceNotifyInterval = Integer.parseInt(val);
                } else if (key.equals("bt_hrate_auto_connect")) {
                    // Auto-connect changes are passed to the open client at once.
                    hrateAutoConnect = val.equals("true");
                    hrateClient.setAutoConnect(hrateAutoConnect);
                } else if (key.equals("bt_power_auto_connect")) {
                    powerAutoConnect = val.equals("true");
                    powerClient.setAutoConnect(powerAutoConnect);
                } else if (key.equals("bt_cadence_auto_connect")) {
                    cadenceAutoConnect = val.equals("true");
                    cadenceClient.setAutoConnect(cadenceAutoConnect);
                } else if (key.equals("bt_temperature_auto_connect")) {
                    tempAutoConnect = val.equals("true");
                    tempClient.setAutoConnect(tempAutoConnect);
                } else if (key.equals("bt_fitness_auto_connect")) {
                    fitnessAutoConnect = val.equals("true");
                    fitnessClient.setAutoConnect(fitnessAutoConnect);
                }
            }
            log("");
        } else if (cmd.equals("login")) {
            // login sets both names to param1; logout empties them, which stops uploads and
            // returns the status notification to the GNSS text.
            userName = p1;
            trackingName = p1;
        } else if (cmd.equals("logout")) {
            userName = "";
            trackingName = "";
        } else if (cmd.equals("gps")) {
            // enable marks GNSS unavailable and requests updates again, so the next valid RMC
            // sentence announces it; disable tells ANT and reports GNSS lost, but leaves the
            // location updates registered.
            if (p1.equals("enable")) {
                gpsEnabled = true;
                gpsAvailable = false;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs, 0.0F, locationListener);
            }
            if (p1.equals("disable")) {
                gpsEnabled = false;
                if (antService != null) antService.onGpsDisabled();
                setGpsState("cmd", false);
            }
        } else if (cmd.equals("baro_calibrate")) {
            // User calibration to the altitude in param1, with no location and accuracy 0, so it
            // passes the accuracy check and does not set calibrationLocation.
            calibrate("User", Float.parseFloat(p1), null, 0.0, 0.0F);
        } else if (cmd.equals("sound")) {
            // A sound still playing is stopped first; param2 overrides the volume for this one
            // sound only.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playCount = 0;
            }
            if (p1.equals("")) p1 = "default";

            int oldVolume = soundVolume;
            if (!p2.equals("")) {
                soundVolume = Integer.parseInt(p2);
            }
            playSound(p1);
            soundVolume = oldVolume;
        } else if (cmd.equals("speak")) {
            // Speaks param1 as the head and param2 as the tail of a tts spec.
            playSound("tts:" + p1 + ":" + p2);
        } else if (cmd.equals("bt_connect")) {
            if (p1.equals("any")) anyClient.connect(p2);
            if (p1.equals("hrt")) hrateClient.connect(p2);
            if (p1.equals("pwr")) powerClient.connect(p2);
            if (p1.equals("cad")) cadenceClient.connect(p2);
            if (p1.equals("tmp")) tempClient.connect(p2);
            if (p1.equals("fit")) fitnessClient.connect(p2);
        } else if (cmd.equals("bt_status")) {
            if (p1.equals("any")) anyClient.requestStatus(p2);
            if (p1.equals("hrt")) hrateClient.requestStatus(p2);
            if (p1.equals("pwr")) powerClient.requestStatus(p2);
            if (p1.equals("cad")) cadenceClient.requestStatus(p2);
            if (p1.equals("tmp")) tempClient.requestStatus(p2);
            if (p1.equals("fit")) fitnessClient.requestStatus(p2);
        }

        if (cmd.equals("bt_control")) {
            // The control value is hex with a "0x" prefix, e.g. "0x1A" is 26, or decimal without
            // it.
            int control;
            if (p2.startsWith("0x"))
                control = Integer.parseInt(p2.substring(2), 16);
            else
                control = Integer.parseInt(p2);
            if (p1.equals("hrt")) hrateClient.sendControl(control);
            if (p1.equals("pwr")) powerClient.sendControl(control);
            if (p1.equals("cad")) cadenceClient.sendControl(control);
            if (p1.equals("tmp")) tempClient.sendControl(control);
            if (p1.equals("fit")) fitnessClient.sendControl(control);
        } else if (cmd.equals("bt_disconnect")) {
            // bt_disconnect accepts "all" as well as a single kind.
            if (p1.equals("any") || p1.equals("all")) anyClient.disconnect();
            if (p1.equals("hrt") || p1.equals("all")) hrateClient.disconnect();
            if (p1.equals("pwr") || p1.equals("all")) powerClient.disconnect();
            if (p1.equals("cad") || p1.equals("all")) cadenceClient.disconnect();
            if (p1.equals("tmp") || p1.equals("all")) tempClient.disconnect();
            if (p1.equals("fit") || p1.equals("all")) fitnessClient.disconnect();
        } else if (cmd.equals("ant_update")) {
            antService.update();
        } else if (cmd.equals("ant_reset_hrv")) {
            // HRV window in seconds, 120 when param1 is not a number; the values shown are
            // cleared, and the buffer is trimmed to the new window on the next interval.
            int seconds = 120;
            try {
                seconds = Integer.parseInt(p1);
            } catch (NumberFormatException e) {
            }
            hrvWindow = seconds;
            heartRate = 0;
            hrvWindowMs = -1;
            artefactCount = -1;
            rrInterval = -1;
            hrvSdnn = -1;
            hrvRmssd = -1;
            hrvPnn50 = -1;
        } else if (cmd.equals("ant_start")) {
            // ant_start clears the heart-rate and HRV values and the last-reading times of the
            // sensors it starts.
            heartRate = 0;
            hrvWindowMs = -1;
            artefactCount = -1;
            rrInterval = -1;
            hrvSdnn = -1;
            hrvRmssd = -1;
            hrvPnn50 = -1;

            if (p1.equals("all")) {
                antService.start("all");
                hrateLastTime = 0;
                powerLastTime = 0;
                cadenceLastTime = 0;
            } else if (p1.equals("hrate")) {
                antService.start("hrate");
                hrateLastTime = 0;
            } else if (p1.equals("power")) {
                antService.start("power");
                powerLastTime = 0;
            } else if (p1.equals("cadence")) {
                antService.start("cadence");
                cadenceLastTime = 0;
            }
        } else if (cmd.equals("ant_stop")) {
            if (p1.equals("all")) antService.stopAll();
            else if (p1.equals("hrate")) antService.stopHeartRate();
            else if (p1.equals("power")) antService.stopPower();
            else if (p1.equals("cadence")) antService.stopCadence();
        } else if (cmd.equals("ant_restart")) {
            // With "disconnect", the remembered ANT sensor names and error counts are cleared
            // before the restart.
            if (p1.equals("disconnect")) {
                hrateName = "";
                hrateErrors = 0;
                powerName = "";
                powerErrors = 0;
                cadenceName = "";
                tempName = "";
            }
            restartAnt("user reset");
        } else if (cmd.equals("ant_connect")) {
            if (p1.equals("hrate")) antService.connectHeartRate(p2);
            if (p1.equals("power")) antService.connectPower(p2);
            if (p1.equals("cadence")) antService.connectCadence(p2);
            if (p1.equals("temp")) antService.connectTemperature(p2);
        } else if (cmd.equals("ant_disconnect")) {
            if (p1.equals("hrate")) {
                hrateName = "";
                hrateLastTime = 0;
                antService.disconnectHeartRate();
            } else if (p1.equals("power")) {
                powerName = "";
                powerLastTime = 0;
                antService.disconnectPower();
            } else if (p1.equals("cadence")) {
                cadenceName = "";
                cadenceLastTime = 0;
                antService.disconnectCadence();
            } else if (p1.equals("temp")) {
                tempName = "";
                antService.disconnectTemperature();
            }
        } else if (cmd.equals("ant_pwr_calibrate")) {
            antService.calibratePower();
        } else if (cmd.equals("ant_pwr_auto_zero")) {
            antService.autoZeroPower();
        } else if (cmd.equals("exit") || (cmd.equals("disconnect") && gpsWriter == null)) {
            // exit always stops the service, disconnect only when no track is recorded. A leftover
            // current track is renamed to stopped_track so that the next onCreate does not replay
            // it.
            if (gpsFile.exists()) {
                gpsFile.renameTo(new File(gpsDir, "stopped_track.gps"));
                calibrationFile.renameTo(new File(gpsDir, "stopped_track.cal"));
                showToast("service: gps_file should not exist.");
            }
            broadcastProviderState();
            sendTracking("service_stop");
            stopSelf();
        } else if (cmd.equals("stop_self")) {
            stopSelf();
        } else if (cmd.equals("connect")) {
            // connect starts ServiceTask 2 and, while recording, marks the reconnection with a
            // comment line.
            new ServiceTask(2, this).start();
            if (gpsWriter != null) writeGpsLine("#resuming");
        } else if (cmd.equals("begin") || cmd.equals("resume")) {
            // begin and resume both take the track name from param1; begin truncates both files
            // and resets all totals, while resume reopens the files for appending.
            trackName = p1;
            trackName16 = p1;
            if (p1.length() > 16) trackName16 = trackName16.substring(0, 16);
            if (cmd.equals("begin")) {
                logWithTime("track_begin");
                lapCount = 0;
                lapStartTime = nowMillis();
                lapStartDistance = 0;
                pointCount = 0;

                if (gpsWriter != null) {
                    try {
                        gpsWriter.close();
                    } catch (IOException e) {
                        log("track_begin: " + e.toString());
                    }
                }
                if (calibrationWriter != null) {
                    try {
                        calibrationWriter.close();
                    } catch (IOException e) {
                        log("track_begin: " + e.toString());
                    }
                }

                gpsWriter = null;
                calibrationWriter = null;
                try {
                    // The files are created fresh; if that fails, the writers stay null and the
                    // track is not written.
                    gpsWriter = new FileWriter(gpsFile);
                    calibrationWriter = new FileWriter(calibrationFile);
                } catch (IOException e) {
                    log("track_begin: " + e.toString());
                }
                // Header: first the track name, which the reload and finishTrack read as the name,
                // then the GPS state line, then the column comment.
                writeGpsLine(trackName);
                if (gpsEnabled) writeGpsLine("gps:enabled");
                else writeGpsLine("gps:disabled");
                writeGpsLine("# t lon lat alt acc gps_alt srtm3_alt baro_alt dst spd prs hrt pwr cad tmp");
                writeCalibrationLine("# point_num total_dist delta");

                // The track clock starts now, and the first fix becomes lastPoint.
                currentTime = nowMillis();
                trackStartTime = currentTime;
                breakCurrent = 0;
                breakTotal = 0;
                distance = 0;
                lastPoint = null;
                for (int i = 0; i < 3; ++i) {
                    ascentRefAltitude[i] = -9999.0;
                    ascentRefDistance[i] = 0.0;
                    ascentTotals[i] = 0.0;
                    descentTotals[i] = 0.0;
                }
                // The thresholds restart at one interval, so the first announcements come at the
                // first interval of ascent and distance.
                ascentLimitIndex = 0;
                ascentNotifyNextValue = ascentNotifyInterval;
                distanceNotifyNext = distanceNotifyInterval;
                sendTracking("trk_begin " + trackName);
            } else {
                resumeTrack();
            }
        } else if (cmd.equals("finish")) {
            finishTrack();
        } else if (cmd.equals("stop")) {
            // stop and start write comment markers with the current time, which the reload skips;
            // start also clears the altitude history, resets the SRTM3 cache and drops
            // currentLocation.
            writeGpsLine("#stop " + currentTime);
        } else if (cmd.equals("start")) {
            // indoor takes a fixed speed from param2, which onLocationUpdate adds in metres on
            // each call, and sets the SRTM3 cache offline.
            if (p1.equals("indoor")) {
                indoorMode = true;
                courseIndex = -1;
                indoorSpeed = Float.parseFloat(p2);
                wheelSpeed = indoorSpeed;
                log(format2("indoor_fixed_speed = %.2f m/s", indoorSpeed));
                srtm3Cache.setOnline(false);
            }
            altitudeHistory.count = 0;
            altitudeHistory.altitude = -9999.0F;
            srtm3Cache.reset();
            currentLocation = null;
            writeGpsLine("#start " + currentTime);
        } else if (cmd.equals("lap")) {
            playSignal(7);
            writeGpsLine("#lap");
        }

        updateNotification();
        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        logWithTime("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onTrimMemory(int level) {
        // Only changes of the trim level are logged.
        if (level != trimLevel) logWithTime("onTrimMemory  level = " + level);
        trimLevel = level;
        super.onTrimMemory(level);
    }

    /**
     * Uploads an action only when online, with live tracking on and a tracking name set. Clearing
     * trackStarted makes sendTrackPoint send trk_begin in place of points until the flag is set
     * again.
     */
    final void sendTracking(String action) {
        if (!online) return;
        if (!liveTracking) return;
        if (trackingName.equals("")) return;

        synchronized (this) {
            logWithTime("tracking: " + action);
        }
        trackStarted = false;
        new TrackUploadTask(this, action, 0).start();
    }

    /**
     * Sends a live point at most once per 30 m or 5 s. The altitude is baro when enabled and
     * defined, else SRTM3 when enabled and defined, else GPS; a point with no altitude is dropped.
     * lastSentPoint moves even when offline, so points skipped while offline are never sent later.
     */
    final void sendTrackPoint(String pt_type, long track_time, Location location, double gps_alt, double srtm3Alt,
            double barAlt, float spd, double dst, double asc, int pulse) {
        double ld = location.getLongitude();
        double la = location.getLatitude();
        float accuracy = location.getAccuracy();

        //select best altitude
        double altitude = srtm3Alt;
        if (!useSrtm3 || altitude == -9999.0) altitude = gps_alt;
        if (useBaro && barAlt != -9999.0) altitude = barAlt;
        if (altitude == -9999.0) return;

        double delta_dist = 0;
        double delta_time;
        if (lastSentPoint != null) {
            delta_dist = location.distanceTo(lastSentPoint);
            delta_time = track_time - lastSentTime;
        } else {
            delta_time = 0;
        }

        // Message fields: name, app version, point type, time in seconds, lon, lat, altitude,
        // accuracy, speed, distance, ascent, heart rate and battery percent.
        if (lastSentPoint == null || delta_dist >= 30.0 || delta_time >= 5000.0) {
            if (online && !trackingName.equals("")) {
                if (!trackStarted) {
                    sendTracking("trk_begin " + trackName);
                } else {
                    int battery = (int) (batteryLevel * 100.0F + 0.5);
                    long ttime = track_time / 1000L;
                    String m = format2("%s %s %s %d %.6f %.6f %.1f %.2f %.2f %.1f %.1f %d %d", trackingName,
                            appVersion, pt_type, ttime, ld, la, altitude, accuracy, spd, dst, asc, pulse, battery);
                    new TrackUploadTask(this, m, 1).start();
                }
            }
            lastSentPoint = location;
            lastSentTime = track_time;
        }
    }

    /**
     * Starts ANT only when the plugin and radio packages are installed and either the server
     * package is installed too or, with the USB service package, a USB device whose product name
     * contains "ANT" is attached. Otherwise antService stays null and an ADAPTER_NOT_DETECTED
     * message is broadcast.
     */
    final void startAnt() {
        PackageManager packageManager = getPackageManager();
        boolean antPlugins;
        try {
            // getPackageInfo throws for a package that is not installed, so the catch means
            // absent.
            antPlugins = packageManager.getPackageInfo("com.dsi.ant.plugins.antplus", 0) != null;
        } catch (Exception e) {
            antPlugins = false;
        }
        boolean antRadio;
        try {
            antRadio = packageManager.getPackageInfo("com.dsi.ant.service.socket", 0) != null;
        } catch (Exception e) {
            antRadio = false;
        }
        boolean antHal;
        try {
            antHal = packageManager.getPackageInfo("com.dsi.ant.server", 0) != null;
        } catch (Exception e) {
            antHal = false;
        }
        boolean antUsb;
        try {
            antUsb = packageManager.getPackageInfo("com.dsi.ant.usbservice", 0) != null;
        } catch (Exception e) {
            antUsb = false;
        }
        log("ant_plugins = " + antPlugins);
        log("ant_radio   = " + antRadio);
        log("ant_hal     = " + antHal);
        log("ant_usb     = " + antUsb);

        // without ANT hal look for an ANT usb stick
        boolean antUsbAdapter = false;
        if (antPlugins && antRadio && !antHal && antUsb) {
            HashMap<String, UsbDevice> deviceList = ((UsbManager) getSystemService(Context.USB_SERVICE)).getDeviceList();
            log("USB Devices: " + deviceList.size());
            for (UsbDevice device : deviceList.values()) {
                log(device.getDeviceName());
                log("Product Name:  " + device.getProductName());
                log("Manufacturer:  " + device.getManufacturerName());
                log("Vendor Id:     " + device.getVendorId());
                log("Product Id:    " + device.getProductId());
                log("");
                if (device.getProductName().indexOf("ANT") != -1) {
                    antUsbAdapter = true;
                    break;
                }
            }
        }

        if (antPlugins && antRadio && (antHal || antUsbAdapter)) {
            antService = new AntSensors(this, this);
            antService.start("all");
            return;
        }
        log("ANT+ NOT AVAILABLE.");
        log("");
        sendDeviceMessage("ant_hrate", "0", "stopped", "ADAPTER_NOT_DETECTED");
    }

    /**
     * Moving time is now minus start minus breaks, counting the current pause only once it reaches
     * breakLimit. E.g. 3,600,000 ms elapsed, 600,000 of breaks and a current pause of 120,000 over
     * a 10,000 limit leave 2,880,000 ms, or 48 min; a negative result is logged and clamped to 0.
     */
    final long elapsedTime() {
        long t = currentTime - trackStartTime - breakTotal;
        if (breakCurrent >= breakLimit) t -= breakCurrent;
        if (t < 0L) {
            log("");
            log("t = " + t);
            log("current_time:  " + currentTime);
            log("track_begin:   " + trackStartTime);
            log("current_break: " + breakCurrent);
            log("total_break:   " + breakTotal);
            t = 0L;
        }
        return t;
    }

    /**
     * Logs the track summary. Then, while recording, it renames the track and calibration files
     * after the name on the track file's first line, copies the service log beside them, prunes
     * old files, reports trk_finish and closes the writers, which ends track mode.
     */
    final void finishTrack() {
        long movingTime = elapsedTime();
        long breakTime = breakCurrent >= breakLimit ? breakTotal + breakCurrent : breakTotal;
        float pressureDiff = currentPressure - startPressure;
        double altitudeDiff = baroAltitude() - startBaroAltitude;

        log("");
        logWithTime(trackName);
        log("");
        log("GPS   Count   = " + gpsCount);
        log("Point Number  = " + pointCount);
        log("Total Time    = " + formatDuration(movingTime));
        log("Break Time    = " + formatDuration(breakTime));
        log("Distance      = " + format2("%.1f km", distance / 1000.0F));
        log("");
        // The numbers in brackets are the fixed per-source factors from accumulateAscent, not the
        // thresholds in use.
        log(format2("Ascent[GPS]  = %.1f m   (%.2f)", ascentTotals[0], 11.5F));
        log(format2("Ascent[SRTM3]= %.1f m   (%.2f)", ascentTotals[1], 5.0F));
        log(format2("Ascent[BARO] = %.1f m   (%.2f)", ascentTotals[2], 0.9F));
        log("");
        log("Calibration Summary");
        log(format2("count = %d", calibrationCount));
        log(format2("delta = %.1f m", calibrationDelta));
        log(format2("diff  = %.1f hPa / %.1f m", pressureDiff, altitudeDiff));
        log("");

        if (gpsWriter == null) return;

        if (gpsFile.exists()) {
            String name;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(gpsFile));
                name = reader.readLine();
                reader.close();
            } catch (IOException e) {
                log(e.toString());
                // track_save is the fallback name when the first line cannot be read.
                name = "track_save";
            }
            String baseName = name.trim();
            gpsFile.renameTo(new File(gpsDir, baseName + ".gps"));
            calibrationFile.renameTo(new File(gpsDir, baseName + ".cal"));

            // keep a copy of the service log with the track
            File logCopy = new File(gpsDir, baseName + ".log");
            try {
                FileInputStream in = new FileInputStream(serviceLogFile);
                FileOutputStream out = new FileOutputStream(logCopy);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) break;
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                log("copy_file: " + e.toString());
            }

            // keep the 50 last files
            File[] files = gpsDir.listFiles();
            // Deletes the first files.length - 50 entries in FileComparator order, sparing
            // current_track files. The count covers all files, so the .gps, .cal and .log of one
            // track count as three; e.g. 53 files remove the first 3.
            Arrays.sort(files, new FileComparator());
            int n = files.length - 50;
            for (int i = 0; i < n; i++) {
                if (!files[i].getName().startsWith("current_track")) files[i].delete();
            }
        }
        sendTracking("trk_finish");
        trackName = "";
        trackName16 = "";
        try {
            gpsWriter.close();
            if (calibrationWriter != null) calibrationWriter.close();
        } catch (IOException e) {
            log("track_finish: " + e.toString());
        }
        gpsWriter = null;
        calibrationWriter = null;
        broadcastProviderState();
    }

    /**
     * Re-announces the GNSS state and each Bluetooth sensor with a non-empty device name, asks ANT
     * for an update, and reopens the track and calibration files in append mode so writing
     * continues at their ends.
     */
    final void resumeTrack() {
        logWithTime("track_resume");
        sendDeviceMessage("gps", "", gpsAvailable ? "available" : "unavailable", "resume");
        if (antService != null) antService.update();
        if (!hrateClient.getDeviceName().equals(""))
            sendDeviceMessage("bt_hrate", hrateClient.getDeviceName(), "available", hrateClient.getDeviceAddress());
        if (!powerClient.getDeviceName().equals(""))
            sendDeviceMessage("bt_power", powerClient.getDeviceName(), "available", powerClient.getDeviceAddress());
        if (!cadenceClient.getDeviceName().equals(""))
            sendDeviceMessage("bt_cadence", cadenceClient.getDeviceName(), "available", cadenceClient.getDeviceAddress());

        if (gpsWriter != null) {
            try {
                gpsWriter.close();
            } catch (IOException e) {
                log("track_resume: " + e.toString());
            }
        }
        if (calibrationWriter != null) {
            try {
                calibrationWriter.close();
            } catch (IOException e) {
                log("track_resume: " + e.toString());
            }
        }
        gpsWriter = null;
        calibrationWriter = null;
        try {
            gpsWriter = new FileWriter(gpsFile, true);
            calibrationWriter = new FileWriter(calibrationFile, true);
        } catch (IOException e) {
            log("track_resume: " + e.toString());
        }
    }

    /**
     * Every state is broadcast. connected does nothing more, available shows the device name and
     * may play a sound, and disconnected shows a toast.
     */
    final void onDeviceState(com.cyratia.share.bluetooth.BluetoothConnection connection, String kind,
            String deviceName, String state, String value, int soundSlot) {
        sendDeviceMessage(kind, deviceName, state, value);
        if (state.equals("connected")) return;
        if (state.equals("available")) {
            showToast(deviceName);
            // The sound plays only on the first connection of a device and when a sound slot is
            // given (not -1).
            if (soundSlot != -1 && connection.connectionCount() == 0) {
                playSignal(soundSlot);
            }
        } else if (state.equals("disconnected")) {
            showToast("Disconnecting");
        }
    }

    /**
     * Same average as updatePower over five values, rounded, and stamps cadenceLastTime.
     */
    final void updateCadence(float value) {
        cadenceLastTime = nowMillis();
        int index = cadenceIndex;
        int slot = index % cadenceBuffer.length;
        float sum = cadenceSum = cadenceSum + value - cadenceBuffer[slot];
        cadenceBuffer[slot] = value;
        cadenceIndex = index + 1;
        int n = cadenceIndex >= cadenceBuffer.length ? cadenceBuffer.length : cadenceIndex;
        cadenceAverage = (int) (sum / n + 0.5F);
    }

    /**
     * Logs and broadcasts STRACKS_UPDATE_DEVICE_MESSAGE; the value USER_CANCELLED is shortened to
     * user.
     */
    final void sendDeviceMessage(String device, String name, String msg, String value) {
        if (value != null && value.equals("USER_CANCELLED")) value = "user";
        log("");
        logWithTime("device message");
        log(format2("%s %s %s %s", device, name, msg, value));

        Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
        intent.putExtra("device", device);
        intent.putExtra("name", name);
        intent.putExtra("msg", msg);
        intent.putExtra("val", value);
        sendBroadcast(intent);
    }

    /**
     * Locale.US fixes '.' as the decimal sign, so written lines parse with Double.parseDouble on
     * reload and read the same on the server whatever the device locale.
     */
    static String format2(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Wall-clock time in ms, the clock used for all track times here.
     */
    static long nowMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    final void logBluetooth(String msg) {
        writeLine(bluetoothLogWriter, msg);
    }

    /**
     * Plays the sound configured in slot index; readConfig fills soundUris, and onCreate runs it
     * before any signal can play.
     */
    final void playSignal(int index) {
        playSound(soundUris[index]);
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        logWithTime("onBind");
        return null;
    }

    /**
     * Posted to the main thread, so it can be called from any thread.
     */
    public final void showToast(String s) {
        mainHandler.post(new ToastRunnable(this, s, 1));
    }
}
