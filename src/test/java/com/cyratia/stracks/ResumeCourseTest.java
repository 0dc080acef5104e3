/*
 * Drives start-up resume and course loading through sTracksActivity under Robolectric. Each resume
 * test writes current_track.gps into the gps folder before building the activity, so start-up
 * finds it and opens a dialog that the test answers. awaitEvent reads the commands the activity
 * sends to its service and consumes them in order, so a later wait never sees a command an earlier
 * one skipped past.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

import trackfile.TrackWriter;

/** Resume of an interrupted recording offered at start-up, and loading a course from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ResumeCourseTest {

    /** Waits until the started services include the command, running the main looper meanwhile. */
    static Intent awaitEvent(Activity a, String cmd) throws InterruptedException {
        // At most 200 rounds, sleeping 50 ms only when nothing is queued; a queued intent with
        // another command is consumed and dropped, and the loop moves on at once.
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(a).getNextStartedService();
            if (i == null) Thread.sleep(50);
            else if (cmd.equals(i.getStringExtra("cmd"))) return i;
        }
        // Reached only when the command never arrived within the rounds, which fails the calling
        // test.
        throw new AssertionError("no " + cmd);
    }

    @Test
    public void resumeReplaysTheInterruptedTrackThenRecordsOn() throws Exception {
        File gpsDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gps");
        gpsDir.mkdirs();
        // Twelve fixes 20 m apart and 10 s apart; the ninth field of each line is the running
        // distance, 20 * i, so the last line carries 220.
        try (PrintWriter out = new PrintWriter(new File(gpsDir, "current_track.gps"))) {
            out.println("2026-12-16-10-00-00");
            out.println("gps:enabled");
            for (int i = 0; i < 12; i++)
                out.println(String.format(Locale.US, "%d 8.000000 %.6f 400.0 5.0 400.0 -9999.0 -9999.0 %.2f 2.00 0.0 0 0 0.0 0.0",
                        1700000000000L + 10000L * i, 47.0 + 20.0 * i / 111195.0, 20.0 * i));
        }
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        // The positive button of the start-up dialog chooses resume; the negative one leads to
        // deletion, as the next test shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent resume = awaitEvent(a, "resume");
        // param1 carries the first line of the interrupted file unchanged, seconds included.
        assertEquals("2026-12-16-10-00-00", resume.getStringExtra("param1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.loading);
        assertTrue(a.tracking && a.trackActive);
        // The track name is that first line without its seconds field.
        assertEquals("2026-12-16-10-00", a.trackName);
        // 220 m is the distance field of the last replayed line, 20 m * 11 steps.
        assertEquals(220.0, a.totalDist, 0.01);
    }

    @Test
    public void droppingTheInterruptedTrackDeletesIt() {
        File gpsDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gps");
        gpsDir.mkdirs();
        File gps = new File(gpsDir, "current_track.gps");
        try (PrintWriter out = new PrintWriter(gps)) {
            out.println("old");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Robolectric.buildActivity(sTracksActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the confirmation dialog open before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog(); // "Delete the interrupted track?"
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gps.exists());
    }

    @Test
    public void courseIsDrawnCopiedAndFollowed() throws Exception {
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        File trk = new File(a.tracksDir, "hill.trk");
        TrackWriter writer = new TrackWriter(trk);
        writer.open("Hill", "", null);
        // Points 0.001 deg of latitude apart, given distances of 111 m * i, so the last point
        // carries 444.
        for (int i = 0; i < 5; i++) {
            Location l = new Location("trk");
            l.setLatitude(47.0 + i * 0.001);
            l.setLongitude(8.0);
            writer.addTrackpoint(1000L * i, l, 500.0 + 10 * i, 2.0, 111.0 * i, 2.0, 0, 0, 0, 0);
        }
        writer.finish();

        // buttons[4] starts the file explorer for a result rather than sending a service command.
        a.buttons[4].performClick(); // Course: pick a .trk in the file explorer
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(".trk", pick.getStringArrayListExtra("file_extensions").get(0));
        // Feeds the explorer's answer back as its result, with the chosen path in file_path.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", trk.getPath()));

        awaitEvent(a, "load_current_course");
        assertTrue(new File(a.getFilesDir(), "current_course.trk").exists());
        assertEquals("Hill", a.courseName);
        // One chart value per trackpoint written: 5.
        assertEquals(5, a.altitudeChart.count(3));
        assertEquals(5, a.trackListener.course.size());
        // 444 = 111 m * 4, the distance stored with the last of the five points.
        assertEquals(444.0, a.loadedDist, 0.01);
    }
}
