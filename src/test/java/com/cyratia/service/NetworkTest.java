/*
 * Runs the tracking service under Robolectric against local servers started from Python scripts,
 * checking live-tracking uploads and SRTM3 elevation tiles. Each test commits its settings, and
 * start() then creates the service and feeds it one GPS fix and a connectivity broadcast. tick()
 * then advances the main looper one second at a time and sleeps briefly, so the service's upload
 * threads can reach the server. Results are read back from the server's files and from the
 * trackpoint broadcast.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyratia.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's live tracking and SRTM3 tiles against their stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Means no trackpoint broadcast has arrived yet; the SRTM3 test keeps waiting while the field
     * still holds this value.
     */
    double srtm3Alt = -9999.0;

    /** Starts the service with the settings, online, with a GPS fix at 47.5 N 11.25 E. */
    DataService start(SharedPreferences.Editor settings) {
        // Committed before the service is built, so the settings are already stored when it is
        // created.
        settings.commit();
        // The gps and log folders are made to exist before create() runs.
        new File(app.getFilesDir(), "gps").mkdirs();
        new File(app.getFilesDir(), "log").mkdirs();
        DataService service = Robolectric.buildService(DataService.class).create().get();
        fix(0);
        // Sent after the first fix, this tells the service it is online; idle() then runs all
        // pending main-looper work.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    SharedPreferences.Editor settings() {
        return app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit();
    }

    void fix(double east) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(47.5);
        // The east offset is in degrees, so the live test's loop moves each new fix 0.001° further
        // east than the one before.
        loc.setLongitude(11.25 + east);
        loc.setAltitude(600);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    }

    /** One second of the service clock, and time for the upload threads. */
    void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // A real sleep is needed because idling the looper only runs main-thread work, while the
        // uploads happen on other threads.
        Thread.sleep(100);
    }

    @Test
    public void liveTrackingSendsTrackpointsOnceTheServerTookTheBegin() throws Exception {
        try (StandIn server = new StandIn("tracking_server.py")) {
            DataService service = start(settings().putString("server_host", "127.0.0.1").putString("user", "tester")
                    .putBoolean("live_tracking", true).putBoolean("use_srtm3_altitude", false));
            // Begins a track named track1 directly through onStartCommand; the server has to log
            // this begin before any trackpoint.
            service.onStartCommand(new Intent().putExtra("cmd", "begin").putExtra("param1", "track1"), 0, 2);
            // At most 39 further fixes, one per simulated second; the loop stops as soon as the
            // server has logged a trackpoint line.
            for (int i = 1; i < 40 && !server.read("tracking.txt").contains(" trkpoint "); i++) {
                fix(i * 0.001);
                tick();
            }
            String[] lines = server.read("tracking.txt").split("\n");
            // The first logged line has to be the begin, with the user name, a number, the track
            // name and the server's OK.
            assertTrue(lines[0], lines[0].matches("tester [0-9.]+ trk_begin track1\tOK"));
            String point = lines[lines.length - 1];
            // The last line is the newest trackpoint: the user and a number, then ten signed
            // numbers, acknowledged with OK.
            assertTrue(point, point.matches("tester [0-9.]+ trkpoint( -?[0-9.]+){10}\tOK"));
        }
    }

    @Test
    public void srtm3HeightOfTheServedTileReachesTheBroadcast() throws Exception {
        try (StandIn server = new StandIn("srtm3_server.py")) {
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra yields 0, which also ends the wait loop below.
                    srtm3Alt = intent.getDoubleExtra("srtm3_alt", 0);
                }
            }, new IntentFilter("STRACKS_UPDATE_TRACKPOINT"));
            // Points the tile URL at the local server's port.
            start(settings().putString("srtm3_url", "xs:127.0.0.1:" + server.port));
            for (int i = 0; i < 40 && srtm3Alt == -9999.0; i++) tick();
            // The fix is the tile's node at row 600 (47.5 N), column 300 (11.25 E).
            byte[] tile = Files.readAllBytes(new File(server.dir, "N47E011.hgt").toPath());
            // An SRTM3 tile holds 1201 by 1201 big-endian 16-bit samples with row 0 at the north
            // edge, so this node is 720900 samples in, at byte offset 1441800.
            int at = (600 * 1201 + 300) * 2;
            // Joins the two bytes high byte first and casts to short, so a negative height keeps
            // its sign.
            assertEquals((short) (tile[at] << 8 | tile[at + 1] & 0xff), srtm3Alt, 1e-9);
            // The fetched tile also has to be cached under files/srtm3 with its standard name.
            assertTrue(new File(app.getFilesDir(), "srtm3/N47E011.hgt").exists());
        }
    }
}
