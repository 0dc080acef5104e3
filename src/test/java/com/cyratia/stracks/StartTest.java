/*
 * Checks start-up: the folders under the files dir, the page titles, the connect command sent to
 * DataService, and the status line that reads no fix until a simulated GPS location arrives, then
 * shows its coordinates without any dialog.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyratia.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * The start: main screen, folders, DataService connected; without a last known position its
 * placeholder is no fix; a real fix, standing still, shows within two ticks and asks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void onlyARealFixShowsOnMainScreen() {
        // Without this permission the activity's location manager would hand it no fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // no SRTM3 server here: the service would wait up to 10 ticks for its altitude
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("use_srtm3_altitude", false).commit();
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        for (String dir : new String[] {"gps", "log", "tmp", "srtm3", "WayPoints"})
            assertTrue(new File(a.getFilesDir(), dir).isDirectory());
        assertEquals("Data 1", a.pageTitles[0]);
        assertEquals("Statistics", a.pageTitles[8]);
        Intent connect = shadowOf(a).getNextStartedService();
        assertEquals("connect", connect.getStringExtra("cmd"));
        // The service is built from the activity's own connect intent and gets it as start command
        // 1.
        Robolectric.buildService(DataService.class, connect).create().startCommand(0, 1);
        // Six seconds of main-looper time let the ticks run with no location at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String before = a.statusView.getText().toString();
        // The text is passed as the message so a failure shows what the line read.
        assertTrue(before, before.startsWith("GPS: no fix  (0)"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.376887);
        fix.setLongitude(8.541694);
        fix.setAltitude(410.0);
        fix.setAccuracy(4.0f);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // Two seconds are two ticks, enough for the fix to reach the status line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String status = a.statusView.getText().toString();
        assertTrue(status, status.contains("47.376887 8.541694"));
        // A standing fix must not open any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
