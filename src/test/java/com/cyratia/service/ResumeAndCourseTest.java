/*
 * Tests how the service handles its recording file current_track.gps under Robolectric. A
 * destroyed service, recreated on the same files, has to restore distance, breaks, ascents and
 * laps and keep appending. A loaded course reports its index and distance and is declared lost
 * after enough readings off it. A fix worse than the accuracy filter writes no line, and finish
 * prunes old recordings. setUp grants fine location, makes the folders and commits the shared
 * settings, and each fix() call simulates a location and then advances the looper one second.
 */
package com.cyratia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import trackfile.TrackWriter;

/** Issue 5, service side: a restarted service reloads its track; course following; rules of the .gps recording. */
@RunWith(RobolectricTestRunner.class)
public class ResumeAndCourseTest {
    final Application app = RuntimeEnvironment.getApplication();
    final File gpsDir = new File(app.getFilesDir(), "gps");
    final File current = new File(gpsDir, "current_track.gps");

    @Before
    public void setUp() {
        // Fine location is granted before any service is built, so simulated locations reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsDir.mkdirs();
        new File(app.getFilesDir(), "log").mkdirs();
        app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("use_srtm3_altitude", false)
                .putLong("break_limit", 300).putInt("lap_auto_mode", 2).putInt("lap_auto_dist", 1).commit();
    }

    /** A fix north m and east m of 47 N 8 E, 552 m + north / 4 above the geoid, then one service tick. */
    static void fix(double north, double east, float acc) {
        // 111195 m per degree of latitude and 75837 m per degree of longitude at 47 N turn metres
        // into degrees. For example, north 400 gives latitude 47.0035973 and an altitude of 700.
        Location l = DataServiceTest.fix(47.0 + north / 111195.0, 8.0 + east / 75837.0, 600.0 + north / 4);
        l.setAccuracy(acc);
        // Stamps the fix with the shadow clock's elapsed time, so each fix carries the current
        // simulated time.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // One simulated second after each fix lets the service's timers run, so each call is one
        // tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Intent lastPoint() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans the broadcasts from newest to oldest; if there is no trackpoint broadcast at all,
        // the index falls below 0 and get throws.
        for (int i = sent.size() - 1; ; i--) if (sent.get(i).getAction().equals("STRACKS_UPDATE_TRACKPOINT")) return sent.get(i);
    }

    /**
     * The accuracy test relies on the file's last line starting with "#start " after these two
     * commands, under the fixed date name.
     */
    DataService record() {
        DataService s = Robolectric.buildService(DataService.class).create().get();
        DataServiceTest.command(s, "begin", "2024-05-01-10-00-00", "");
        DataServiceTest.command(s, "start", "", "");
        return s;
    }

    @Test
    public void restartedServiceReloadsTheTrackAndAppendsToIt() throws Exception {
        // The controller is kept so this same service can be destroyed later, as if the system
        // killed it.
        ServiceController<DataService> c = Robolectric.buildService(DataService.class).create();
        DataServiceTest.command(c.get(), "begin", "2024-05-01-10-00-00", "");
        for (int i = 0; i <= 12; i++) { // 100 m a fix, 25 m up; standing 0.4 s at 600 m (break limit 0.3 s)
            fix(100 * i, 0, 5);
            if (i == 6) {
                Thread.sleep(400);
                fix(600, 0, 5);
            }
        }
        DataService s = c.get();
        // Totals are copied before destroy; the ascent array is cloned so the saved copy stays as
        // it was.
        float distance = s.distance;
        long breaks = s.breakTotal;
        double[] ascents = s.ascentTotals.clone();
        assertEquals(1, s.lapCount); // auto lap at 1 km
        assertTrue(breaks >= 400);
        assertEquals(225.0, ascents[0], 1e-9); // GPS: steps of 75 m (>= 57.5 m) from 577 m to 802 m
        c.destroy(); // the service is killed while recording
        // Line count before the restart, so the later fix can be shown to append to the file
        // rather than rewrite it.
        int lines = Files.readAllLines(current.toPath()).size();

        // A fresh service on the same files has to rebuild its totals from current_track.gps when
        // it is created.
        s = Robolectric.buildService(DataService.class).create().get();
        assertEquals(distance, s.distance, 0.05);
        // live, a break counts from the time of the fix; reloaded, from the time of its line
        assertEquals(breaks, s.breakTotal, 500);
        assertArrayEquals(ascents, s.ascentTotals, 0.0);
        assertEquals(1, s.lapCount);
        // One more fix 100 m further north; the distance has to grow by about 100 m from the
        // restored total, and the first line still holds the track name.
        fix(1300, 0, 5);
        List<String> gps = Files.readAllLines(current.toPath());
        assertEquals("2024-05-01-10-00-00", gps.get(0));
        assertTrue(gps.size() > lines);
        assertEquals(distance + 100, s.distance, 0.5);
    }

    @Test
    public void timeLapsCountFromTheTrackStartAlsoAfterARestart() {
        // Switches to time laps every 60, with no distance laps.
        app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit().putInt("lap_auto_mode", 1)
                .putInt("lap_auto_time", 60).commit();
        ServiceController<DataService> c = Robolectric.buildService(DataService.class).create();
        // The track is named after the current local time, so it starts within the same second as
        // the fix; no lap is due, and the restart must not produce one either.
        DataServiceTest.command(c.get(), "begin", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()), "");
        fix(0, 0, 5);
        assertEquals(0, c.get().lapCount);
        c.destroy();
        assertEquals(0, Robolectric.buildService(DataService.class).create().get().lapCount);
    }

    @Test
    public void courseGivesIndexDistanceAndIsLostAfterFourReadingsOff() throws Exception {
        // Writes a course of six points running due north from 47 N 8 E, one every 100 m from 0 to
        // 500 m, at 552 m.
        TrackWriter w = new TrackWriter(new File(app.getFilesDir(), "current_course.trk"));
        w.open("North", "", null);
        for (int i = 0; i < 6; i++) { // 100 m apart
            Location l = DataServiceTest.fix(47.0 + 100.0 * i / 111195.0, 8.0, 552.0);
            w.addTrackpoint(1000L * i, l, 552.0, 1.0, 100.0 * i, 1.0, 0, 0, 0, 0);
        }
        w.finish();
        // With sound_uri15 set to tts, the course-lost alert is expected as speech at the end of
        // the test.
        app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit().putString("sound_uri15", "tts").commit();
        DataService s = record();
        DataServiceTest.command(s, "load_current_course", "", "");
        // At 320 m north the nearest point is index 3 at 300 m, whose distance is reported; the
        // fix lies on the course line, so the closest distance is about 0.
        fix(320, 0, 5);
        Intent on = lastPoint();
        assertEquals(3, on.getIntExtra("crs_index", -1));
        assertEquals(300.0, on.getDoubleExtra("crs_dst", 0), 1e-9);
        assertEquals(0.0, on.getDoubleExtra("crs_closest_dst", 99), 3.0);
        // Four readings 60 m east of the course follow; on-track must still be true before each of
        // them and turn false only after the fourth.
        for (int n = 1; n <= 4; n++) {
            assertTrue(lastPoint().getBooleanExtra("crs_on_track", false));
            fix(320, 60, 5);
        }
        assertFalse(lastPoint().getBooleanExtra("crs_on_track", true));
        // The speech engine is shadowed here; reporting SUCCESS to its init listener lets the
        // queued text be spoken, and both phrases must then have been said in order.
        ShadowTextToSpeech tts = Shadow.extract(s.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Warning", "Course lost"), tts.getSpokenTextList());
    }

    @Test
    public void fixWorseThanTheAccuracyFilterAddsNoLine() throws Exception {
        record();
        fix(0, 0, 60); // filter 50 m
        List<String> gps = Files.readAllLines(current.toPath());
        assertTrue(gps.get(gps.size() - 1).startsWith("#start "));
        fix(0, 0, 5);
        // A 5 m fix has to add exactly one line.
        assertEquals(gps.size() + 1, Files.readAllLines(current.toPath()).size());
    }

    @Test
    public void finishKeepsTheNewest50Files() throws Exception {
        // Makes 55 empty recordings on an older date, named for seconds 00 to 54, so their names
        // sort in time order.
        for (int i = 0; i < 55; i++) new File(gpsDir, String.format("2020-01-01-10-00-%02d.gps", i)).createNewFile();
        DataServiceTest.command(record(), "finish", "", "");
        // finish writes the .gps, .cal and .log of the current track, so the 50 files left are
        // those 3 plus 47 old ones. That means the 8 oldest, 00 to 07, are removed and 08 is kept.
        assertEquals(50, gpsDir.list().length);
        assertFalse(new File(gpsDir, "2020-01-01-10-00-07.gps").exists());
        assertTrue(new File(gpsDir, "2020-01-01-10-00-08.gps").exists());
        for (String ext : new String[] {".gps", ".cal", ".log"})
            assertTrue(new File(gpsDir, "2024-05-01-10-00-00" + ext).exists());
    }
}
