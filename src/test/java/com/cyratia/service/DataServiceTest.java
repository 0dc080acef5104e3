/*
 * Drives DataService under Robolectric as Android would deliver its work. Each test builds the
 * service through start(), which first writes string preferences into sTracksPrefsFile with SRTM3
 * altitude off, then feeds it location fixes, pressure events, NMEA sentences or cmd intents and
 * checks broadcasts, notifications, files, sounds and public fields. The controller field holds
 * the running service so tearDown destroys it after each test. The rule tests share record(),
 * which starts a track with speech sounds and a 1 km distance interval, and update(), which tells
 * whether a fix started speech by clearing tts before the fix.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/** DataService's jobs as Android delivers them: start, barometer, NMEA, sounds, notification. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    Application app;
    /**
     * Kept so tearDown can destroy the service; a test that destroys it itself sets the field to
     * null.
     */
    ServiceController<DataService> controller;
    /**
     * Filled by the create listener in setUp with the shadow of every MediaPlayer made, so tests
     * can count and inspect played sounds.
     */
    List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fine location permission is granted before any service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every media source reports a 100 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    DataService start(String... prefs) {
        SharedPreferences.Editor e = app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit();
        // Set before the caller's pairs, which alternate key and value and are all strings.
        e.putBoolean("use_srtm3_altitude", false);
        for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
        // commit() writes synchronously, so the service created next reads these values.
        e.commit();
        controller = Robolectric.buildService(DataService.class).create();
        return controller.get();
    }

    static void command(DataService s, String cmd, String p1, String p2) {
        s.onStartCommand(new Intent().putExtra("cmd", cmd).putExtra("param1", p1).putExtra("param2", p2), 0, 1);
    }

    static Location fix(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(4.0F);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        // Keeps every broadcast of the action in send order.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) list.add(i);
        return list;
    }

    String[] notificationLines(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Inflates the notification's custom RemoteViews layout and returns the texts of two
        // TextViews looked up by numeric id: the first and the second line.
        View v = n.contentView.apply(app, null);
        return new String[] {((TextView) v.findViewById(2131165483)).getText().toString(),
                ((TextView) v.findViewById(2131165482)).getText().toString()};
    }

    @Test
    public void startRunsInForegroundAndBroadcastsAFix() {
        DataService s = start();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n);
        // 9660 is the foreground notification; the error below uses its own id, 9662.
        assertEquals(9660, shadowOf(s).getLastForegroundNotificationId());
        // no files/gps folder: the error notification
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("App-Folder not existing.",
                shadowOf(nm).getNotification(9662).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(47.5, 11.25, 1048.0));
        // Advances the main looper by two seconds so the simulated fix is processed and
        // trackpoints are broadcast.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<Intent> points = broadcasts("STRACKS_UPDATE_TRACKPOINT");
        assertTrue(points.size() >= 1);
        Intent last = points.get(points.size() - 1);
        assertEquals(47.5, last.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(11.25, last.getDoubleExtra("lon", 0), 1e-9);
        // altitude above the geoid: 48 m initial correction
        assertEquals(1000.0, last.getDoubleExtra("alt", 0), 1e-6);
        // The second line of the foreground notification reports the GNSS state.
        assertEquals("GNSS signal available.", notificationLines(9660)[1]);
    }

    @Test
    public void barometerFollowsPressureAndCalibrates() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(pressure);
        DataService s = start();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {950.0F}).build());
        assertEquals(950.0F, s.currentPressure, 1e-3);
        // -9999.0 marks an unknown altitude, since nothing has calibrated the pressure yet.
        assertEquals(-9999.0, s.baroAltitude(), 0.0);

        command(s, "baro_calibrate", "540", "");
        assertEquals(540.0, s.baroAltitude(), 0.01);
        // Calibration solves for the sea-level reference: 950 hPa at 540 m gives about 1013.2 hPa.
        assertEquals(1013.2, s.referencePressure, 0.1);

        // lower pressure: higher altitude (mean of the readings)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {940.0F}).build());
        // The reported pressure is the mean of 950 and 940.
        assertEquals(945.0F, s.currentPressure, 1e-3);
        // With the reference unchanged, the lower 945 hPa puts the altitude above 580 m.
        assertTrue(s.baroAltitude() > 580.0);

        s.currentLocation = fix(47.0, 11.0, 600.0);
        s.onLocationUpdate();
        List<Intent> points = broadcasts("STRACKS_UPDATE_TRACKPOINT");
        Intent point = points.get(points.size() - 1);
        // not yet calibrated at a location: the GPS altitude calibrates
        assertEquals(600.0, point.getDoubleExtra("baro_alt", 0), 1e-3);
        assertEquals(945.0F, point.getFloatExtra("prs", 0), 1e-3);
        assertEquals(s.referencePressure, point.getFloatExtra("prsnn", 0), 1e-3);
        // cali counts both the command calibration and the one from the GPS fix.
        assertEquals(2, point.getIntExtra("cali", 0));

        controller.destroy();
        controller = null;
        // Destroying the service unregisters its sensor listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void nearestWaypointCalibratesAndHomeGivesDistance() throws Exception {
        File dir = new File(app.getFilesDir(), "WayPoints");
        dir.mkdirs();
        // The GPX file holds Summit at 1200 m and Home 0.1 degree further north at 600 m.
        Files.write(new File(dir, "points.gpx").toPath(), ("<gpx><wpt lat=\"47.0\" lon=\"11.0\"><ele>1200</ele>"
                + "<name>Summit</name></wpt><wpt lat=\"47.1\" lon=\"11.0\"><ele>600</ele><name>Home</name></wpt></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(pressure);
        DataService s = start();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {880.0F}).build());
        // The waypoints arrive after start() returns; the loop waits up to 100 x 20 ms = 2 s for
        // the array.
        for (int i = 0; i < 100 && s.waypoints == null; i++) Thread.sleep(20);
        assertEquals(2, s.waypoints.length);
        // The fix at 47.0001, 11.0 lies about 11 m from Summit, which becomes the named waypoint
        // and calibrates the barometer to its 1200 m.
        update(s, 47.0001);
        assertEquals("Summit", s.waypointName);
        assertEquals(1200.0, s.baroAltitude(), 0.01);
        List<Intent> points = broadcasts("STRACKS_UPDATE_TRACKPOINT");
        // 0.0999 degree of latitude from Home is about 11.11 km, checked to within 20 m.
        assertEquals(11110.0, points.get(points.size() - 1).getDoubleExtra("home_dist", 0), 20.0);
    }

    @Test
    public void nmeaSwitchesGnssStateOnceEachWay() {
        DataService s = start();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GGA sentence carries a geoid separation of 46.9 m, read into geoidCorrection.
        shadowOf(lm).simulateNmeaMessage("$GPGGA,120000,4730.0,N,01115.0,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        // RMC status A: GNSS becomes available.
        shadowOf(lm).simulateNmeaMessage("$GPRMC,120000,A,4730.0,N,01115.0,E,0.0,0.0,010124,,,A*6A", 0);
        // Seven void RMC sentences (status V) switch to unavailable; the repeats add no further
        // broadcast.
        for (int i = 0; i < 7; i++) shadowOf(lm).simulateNmeaMessage("$GPRMC,120001,V,,,,,,,010124,,,N*53", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(46.9F, s.geoidCorrection, 1e-4);
        StringBuilder states = new StringBuilder();
        for (Intent i : broadcasts("STRACKS_UPDATE_DEVICE_MESSAGE"))
            if ("gps".equals(i.getStringExtra("device"))) states.append(i.getStringExtra("msg")).append(' ');
        // One broadcast per change of state, in order.
        assertEquals("available unavailable ", states.toString());
        assertEquals("Waiting for GNSS signal.", notificationLines(9660)[1]);
    }

    @Test
    public void soundsPlayBundledFilesAndSpeakTexts() {
        // sound_uri3 plays the bundled beep, sound_uri4 speaks "GNSS" and "lost" split at the
        // colons after "tts:", and language Deutsch selects Locale.GERMAN.
        DataService s = start("sound_uri3", "beep", "sound_uri4", "tts:GNSS:lost", "language", "Deutsch");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int saved = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A change to available plays the beep through a MediaPlayer.
        s.setGpsState("test", true);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The beep asset is copied to tmp/beep1000.mp3 and played through a content URI.
        assertEquals("content", players.get(0).getSourceUri().getScheme());
        assertTrue(new File(app.getFilesDir(), "tmp/beep1000.mp3").length() > 0);
        // beep: sqrt(80) / 10 * 15 = 13, times 0.6
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        players.get(0).invokeCompletionListener();
        // Completion restores the saved music volume and brings playCount back to 0.
        assertEquals(saved, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, s.playCount);

        s.setGpsState("test", false);
        ShadowTextToSpeech tts = Shadow.extract(s.tts);
        // Speech starts only once TTS initialisation succeeds.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("GNSS", "lost"), tts.getSpokenTextList());
        assertEquals(Locale.GERMAN, tts.getCurrentLanguage());
        // Finishing the utterance "tail" shuts TTS down and restores the volume.
        tts.getUtteranceProgressListener().onDone("tail");
        assertTrue(tts.isShutdown());
        assertEquals(saved, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // no second transition, no second sound
        s.setGpsState("test", false);
        // Still one player: repeating the same state plays nothing.
        assertEquals(1, players.size());
    }

    @Test
    public void notificationShowsUserThenTrackStatistics() {
        new File(app.getFilesDir(), "gps").mkdirs();
        DataService s = start();
        command(s, "login", "anna", "");
        // After login, the first line shows serverHost and the second the user name.
        assertEquals(s.serverHost, notificationLines(9660)[0]);
        assertEquals("anna", notificationLines(9660)[1]);

        command(s, "begin", "2024-05-01-10-00-00", "");
        // Backdates the track start by 1800000 ms = 30 min, so the first line ends in 00:30:00.
        s.trackStartTime = s.currentTime - 1800000L;
        s.distance = 10000.0F;
        s.ascentTotals[0] = 250.0;
        s.updateNotification();
        String[] lines = notificationLines(9660);
        assertEquals("00:30:00", lines[0].substring(lines[0].length() - 8));
        // 10 km in 0.5 h gives 20.0 km/h; ascentTotals[0] supplies the 250 m climb.
        assertEquals("10.0 km    250\u2191m   20.0 km/h", lines[1]);
    }

    // rules

    DataService record() {
        new File(app.getFilesDir(), "gps").mkdirs();
        // Speech sounds for sound_uri8 and sound_uri9; distance_notify_interval=1 gives milestones
        // every kilometre, and begin starts recording.
        DataService s = start("sound_uri8", "tts:Puls", "sound_uri9", "tts");
        command(s, "update_config", "distance_notify_interval=1", "");
        command(s, "begin", "2024-05-01-10-00-00", "");
        return s;
    }

    /** Moves to lat (north of 47.0) and tells whether a sound (here speech) started. */
    static boolean update(DataService s, double lat) {
        // Clearing tts first means a non-null tts afterwards can only come from this fix.
        s.tts = null;
        s.currentLocation = fix(lat, 11.0, 500.0);
        s.onLocationUpdate();
        return s.tts != null;
    }

    @Test
    public void barometricFormulaAndCappedCalibration() {
        DataService s = start();
        s.currentPressure = 900.0F;
        s.referencePressure = 1013.25F;
        s.calibrationCount = 1;
        // 900 hPa against 1013.25 hPa with one calibration gives about 988.7 m.
        assertEquals(988.7, s.baroAltitude(), 0.1);
        // with recorded points a correction above 25 m is cut to 25 m
        s.pointCount = 3;
        s.calibrationDelta = 40.0F;
        s.calibrate("User", 1100.0, null, 0.0, 0.0F);
        assertEquals(1013.7, s.baroAltitude(), 0.1);
        // too inaccurate: no calibration
        s.calibrate("gps", 500.0, null, 0.0, 150.0F);
        assertEquals(2, s.calibrationCount);
    }

    @Test
    public void distanceMilestonesAnnounceOncePerStep() {
        DataService s = record();
        // The first fix at 47.0 sets the start; nothing is spoken.
        assertFalse(update(s, 47.0));
        // 0.0108 degree of latitude is about 1.2 km, past the 1 km milestone.
        assertTrue(update(s, 47.0108)); // 1.2 km
        ShadowTextToSpeech tts = Shadow.extract(s.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Total Distance", "1 Kilometers"), tts.getSpokenTextList());
        // 1.5 km reaches no new milestone.
        assertFalse(update(s, 47.0135)); // 1.5 km
        // 3.3 km passes both 2 and 3 km but speaks once, and the next milestone becomes 4.
        assertTrue(update(s, 47.0297)); // 3.3 km: one announcement, next at 4 km
        assertEquals(4, s.distanceNotifyNext);
        // 47.0320 is about 3.56 km, still short of 4.
        assertFalse(update(s, 47.0320));
    }

    @Test
    public void heartRateAlarmReArmsTenBelowTheLimit() {
        DataService s = record();
        update(s, 47.0);
        s.heartRate = 175;
        // 175 bpm triggers the alarm once.
        assertTrue(update(s, 47.0001));
        // Still above the limit: silent.
        assertFalse(update(s, 47.0002));
        s.heartRate = 165;
        // 165 does not re-arm the alarm.
        assertFalse(update(s, 47.0003));
        s.heartRate = 175;
        assertFalse(update(s, 47.0004));
        s.heartRate = 160;
        // 160 re-arms it; the readings fit a limit of 170 with re-arming ten below.
        update(s, 47.0005);
        s.heartRate = 171;
        // 171 crosses the limit again and speaks.
        assertTrue(update(s, 47.0006));
    }

    @Test
    public void courseLoadsWithAscentAndIsFound() throws Exception {
        DataService s = start("sound_uri14", "tts");
        // Same field order as TrackWriter's pt lines: time, lon, lat, alt, speed, distance,
        // average speed, hr, pwr, cad, tmp.
        String pt = "pt %d 11.000000 %.6f %.1f 1.00 %.1f 1.00 0 0 0 0\n";
        Files.write(new File(app.getFilesDir(), "current_course.trk").toPath(), ("name Hill\n"
                + String.format(Locale.US, pt, 1000, 47.0, 500.0, 0.0) + String.format(Locale.US, pt, 2000, 47.0009, 520.0, 100.0)
                + String.format(Locale.US, pt, 3000, 47.0018, 540.0, 200.0)).getBytes(StandardCharsets.UTF_8));
        command(s, "load_current_course", "", "");
        assertEquals("Hill", s.course.name);
        // Ascent sums the climbs 500 to 520 to 540: 40 m at the last point.
        assertEquals(40.0, s.course.points[2].ascent, 1e-9);
        command(s, "load_current_course", "reverse", "");
        // Reversed, the course starts at 540 m and only descends, so the ascent stays 0.
        assertEquals(0.0, s.course.points[2].ascent, 1e-9);
        // The distances at both ends add up to the course length of 200 m.
        assertEquals(200.0, s.course.distanceAt(2) + s.course.distanceAt(0), 1e-9);

        // 47.0018 is the reversed course's first point, so the course is found at index 0.
        assertTrue(update(s, 47.0018));
        ShadowTextToSpeech tts = Shadow.extract(s.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Notice", "Course found"), tts.getSpokenTextList());
        assertEquals(0, s.courseIndex);
    }

    @Test
    public void emptyCourseFileLeavesNoCourse() throws Exception {
        DataService s = start();
        // A zero-length file yields no name and no points.
        new File(app.getFilesDir(), "current_course.trk").createNewFile();
        command(s, "load_current_course", "reverse", "");
        assertNull(s.course);
        update(s, 47.0);
        List<Intent> points = broadcasts("STRACKS_UPDATE_TRACKPOINT");
        // Trackpoints are still broadcast without a course.
        assertEquals(47.0, points.get(points.size() - 1).getDoubleExtra("lat", 0), 1e-9);
    }
}
