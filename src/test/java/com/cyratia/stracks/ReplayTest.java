package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

/** Replay of a saved .gps with its .cal through GpsLoader: the barometer ramp before a calibration. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    @Test
    public void replayRampsBarometerUpToCalibration() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();

        // 20 fixes 10 m apart; the barometer climbs 2 m a fix and is calibrated +10 m at point 10
        File gps = new File(a.tracksDir, "replay.gps");
        try (PrintWriter out = new PrintWriter(gps)) {
            out.println("replay");
            out.println("gps:enabled");
            out.println("# t lon lat alt acc gps_alt srtm3_alt baro_alt dst spd prs hrt pwr cad tmp");
            for (int i = 0; i < 20; i++)
                out.println(String.format(Locale.US, "%d 8.000000 %.6f 400.0 5.0 400.0 -9999.0 %.1f %.2f 1.00 950.0 0 0 0.0 0.0",
                        1700000000000L + 10000L * i, 47.0 + 10.0 * i / 111195.0, i < 10 ? 500.0 + 2 * i : 530.0 + 2 * (i - 10), 10.0 * i));
            out.println("t 8.000000 47.001709 540.0 5.0 400.0 -9999.0 548.0 190.00 1.00 950.0 0 0 0.0 0.0"); // no time: no point
        }
        try (PrintWriter out = new PrintWriter(new File(a.tracksDir, "replay.cal"))) {
            out.println("# point_num total_dist delta");
            out.println("10  100 10.0"); // two spaces
            out.println("point distance delta");
        }
        a.loadGps(gps, null, false);
        for (int n = 0; n < 200 && (a.loading || n < 30); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.loading);
        assertFalse(a.trackActive);
        assertEquals(190.0, a.totalDist, 0.01);
        assertEquals(47.001709, a.currentLocation.getLatitude(), 1e-6);
        // Ramped, points 0-9 read 500, 503 .. 527, then 530 .. 548: counted in steps >= 4.5 m from
        // the first segment (503) on, 4 m stay pending: 41 m. Unramped, the 12 m step at the
        // calibration would be too steep (slope >= 0.5) and dropped: 30 m.
        assertEquals(41.0, a.getAscent(), 0.01);
    }
}
