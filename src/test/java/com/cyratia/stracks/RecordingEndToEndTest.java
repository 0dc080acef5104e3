package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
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

import com.cyratia.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Issue 4: a recording from the main screen, the activity and the real DataService joined as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingEndToEndTest {
    final Application app = RuntimeEnvironment.getApplication();
    sTracksActivity a;
    DataService s;
    int startId;

    /** Hands the activity's startService Intents to the service. */
    void pump() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) s.onStartCommand(i, 0, ++startId);
    }

    /** A fix 20 m * i north of 47.001 N 8.5 E, then one second of the clocks (service tick, activity tick). */
    void fix(int i) throws InterruptedException {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(47.001 + 20.0 * i / 111195.0);
        l.setLongitude(8.5);
        l.setAltitude(600);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
        Thread.sleep(20); // the SRTM3 tile loads on a thread of its own
    }

    double srtm3() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getDoubleExtra("srtm3_alt", -9999.0);
    }

    static String last(List<String> lines, String prefix) {
        String found = null;
        for (String line : lines) if (line.startsWith(prefix)) found = line;
        return found;
    }

    @Test
    public void recordingFromTheMainScreenSavesMatchingFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // SRTM3 tile N47E008 in the cache: the ground rises 24000 m per degree north (0.216 m/m)
        ByteBuffer tile = ByteBuffer.allocate(1201 * 1201 * 2);
        for (int r = 0; r < 1201; r++)
            for (int c = 0; c < 1201; c++) tile.putShort((short) (100 + 20 * (1200 - r)));
        File srtm3 = new File(app.getFilesDir(), "srtm3");
        srtm3.mkdirs();
        Files.write(new File(srtm3, "N47E008.hgt").toPath(), tile.array());

        a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        s = Robolectric.buildService(DataService.class).create().get();
        pump();
        for (int n = 0; n < 30 && a.gpsFixCount < 5; n++) fix(0);
        a.buttons[0].performClick(); // Start: "begin <name>", "start"
        pump();
        for (int n = 0; n < 30 && srtm3() == -9999.0; n++) fix(0); // "start" dropped the tile: wait for it
        for (int i = 1; i <= 27; i++) {
            fix(i);
            if (i == 6) a.buttons[1].performClick(); // Lap
            if (i == 12) { // standing 10.5 s: longer than the break limit of 10 s
                fix(12);
                fix(12);
                Thread.sleep(10500);
                fix(12);
            }
        }
        // A broadcast carries the distance before its own fix and reaches the activity's next tick.
        fix(27);
        fix(27);
        a.buttons[2].performClick(); // Finish
        pump();

        String name = a.newTrackName;
        File dir = new File(app.getFilesDir(), "gps");
        List<String> gps = Files.readAllLines(new File(dir, name + ".gps").toPath());
        List<String> log = Files.readAllLines(new File(dir, name + ".log").toPath());
        assertTrue(new File(dir, name + ".cal").exists());
        assertEquals(name, gps.get(0));
        int laps = 0;
        String data = null;
        for (String line : gps.subList(3, gps.size())) {
            if (line.equals("#lap")) laps++;
            else if (!line.startsWith("#start ") && !line.startsWith("#stop ")) assertEquals(15, (data = line).split(" ").length);
        }
        assertTrue(gps.get(3).startsWith("#start ") && gps.get(gps.size() - 1).startsWith("#stop "));

        List<String> trk = Files.readAllLines(new File(dir, a.trackName + ".trk").toPath());
        String[] info = last(trk, "info\t").split("\t");
        double dist = Double.parseDouble(data.split(" ")[8]);
        assertEquals(540.0, dist, 1.0);
        assertEquals(dist, a.totalDist, 0.01);
        assertEquals(dist, Double.parseDouble(info[9]), 0.05);
        assertEquals("Break Time    = 00:00:10", last(log, "Break Time"));
        assertEquals("10", info[6]);
        assertEquals(1, laps);
        assertEquals("1", info[8]);
        // the SRTM3 climb of 4.32 m a step, counted in steps of 25 m from the first move: 4 x 6 steps
        assertEquals(103.6, a.getAscent(), 0.1);
        assertEquals(String.format(java.util.Locale.US, "Ascent[SRTM3]= %.1f m   (5.00)", a.getAscent()), last(log, "Ascent[SRTM3]"));
    }
}
