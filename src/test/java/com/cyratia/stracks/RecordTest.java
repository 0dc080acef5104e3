package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import trackfile.CourseReader;

/** Recording from the main screen, fed with the service's trackpoint broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    sTracksActivity a;
    long t;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
    }

    /** Fix i of a path north in 20 m steps, climbing 5 m a step (SRTM3), then one tick 10 s later. */
    void fix(int i, float acc, float dst) {
        Intent intent = new Intent("STRACKS_UPDATE_TRACKPOINT");
        intent.putExtra("lat", 47.0 + 20.0 * i / 111195.0).putExtra("lon", 8.0).putExtra("acc", acc)
                .putExtra("dst", dst).putExtra("spd", 2.0f).putExtra("srtm3_alt", 400.0 + 5 * i);
        a.sendBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        tick(10000);
    }

    /** Five fixes at the start point (positions count from the fifth fix on), then Start. */
    void start() {
        for (int k = 0; k < 5; k++) fix(0, 5f, 0f);
        a.buttons[0].performClick();
        t = a.trackBeginTime;
    }

    void tick(long dt) {
        t += dt;
        a.onTick(t);
    }

    @Test
    public void recordsPointsBreakLapAndFinish() throws Exception {
        start();
        assertTrue(a.tracking);
        for (int i = 0; i < 25; i++) {
            fix(i, 5f, 20f * i);
            if (i == 12)
                for (int k = 0; k < 4; k++) tick(15000); // standing 60 s: a break
            if (i == 6) a.buttons[1].performClick(); // Lap
        }
        a.buttons[2].performClick(); // Finish
        assertEquals(480.0, a.totalDist, 0.01);
        assertEquals(60000, a.breakTime);
        assertEquals(240000, a.movingTime);
        assertEquals(1, a.lapCount);
        // SRTM3 climb 405..520 counted in steps of 25 m (ascent_eps 5 x 5): 100 m, 15 m pending
        assertEquals(100.0, a.getAscent(), 0.01);
        assertEquals(0, a.viewState);

        File trk = new File(a.tracksDir, a.trackName + ".trk");
        String text = new String(Files.readAllBytes(trk.toPath()));
        assertTrue(text.contains("\nbrk ") && text.contains("\nlap\n") && text.contains("\nstop\n"));
        assertTrue(text.contains("\ninfo\t" + a.trackName + "\tred\t"));
        // average, lowest and highest altitude of the 24 points (SRTM3 400 + 5 m a fix; fix 13 is the break)
        assertTrue(text, text.contains("\t459\t400\t520\tCalibrations: "));
        CourseReader reader = new CourseReader(trk);
        reader.load();
        // 25 fixes: the move ending the break is written as the break record, not as a point
        assertEquals(24, reader.getCount());
        // a point carries the distance before its segment (sTracksTimer writes it, then adds the segment)
        assertEquals(460.0, reader.getDist(), 0.01);
        assertTrue(text.contains("\t480.0\t"));
        assertTrue(new File(a.exportDir, trk.getName()).exists());
    }

    @Test
    public void shortOrInaccurateMoveAddsNoPoint() {
        start();
        for (int i = 0; i < 6; i++) fix(i, 5f, 20f * i);
        a.minBreakMs = 60000; // the rejected fixes' 20 s stay a pause, not a break
        int points = a.pointCount;
        fix(6, 3f, 103f);  // 3 m moved, accuracy 3 m: under the minimum point distance (5 m)
        fix(7, 30f, 120f); // 20 m moved, accuracy 30 m
        assertEquals(100.0, a.totalDist, 0.01);
        assertEquals(points, a.pointCount);
        fix(8, 5f, 140f);
        assertEquals(points + 1, a.pointCount);
        assertEquals(140.0, a.totalDist, 0.01);
    }

    @Test
    public void autoLapRoundsToWholeMinutesOrKilometres() {
        start();
        a.lapMinutes = 5;
        a.lapKm = 2;
        a.movingTime = 17 * 60000;
        a.totalDist = 5300;
        a.lapTrack(1);
        assertEquals(15 * 60000, a.lapMovingTime);
        a.lapTrack(2);
        assertEquals(4000.0, a.lapDist, 0.01);
    }

    @Test
    public void steepStepIsNotCountedAsAscent() {
        a.altitudes[1] = 400;
        a.totalDist = 0;
        a.updateBand(5, 1);
        a.altitudes[1] = 430; // 30 m up over 40 m: slope 0.75
        a.totalDist = 40;
        a.updateBand(5, 1);
        a.altitudes[1] = 456; // 26 m up over 60 m
        a.totalDist = 100;
        a.updateBand(5, 1);
        assertEquals(26.0, a.ascents[1], 0.01);
    }
}
