/*
 * Runs sTracksActivity against local StandIn servers started from Python scripts. finishTrack
 * points server_host at the local machine and writes a service log. It then logs in, starts and
 * finishes a track, and waits for the server to store the upload under the user and track names.
 * The rain test points tile_server at the weather server's port, gives the compass a position and
 * refreshes the map. It then compares the request the server logged with the overlay text the
 * compass shows.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyratia.StandIn;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen's log upload and rain overlay against their stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * Polls up to 50 times, idling the main looper before each 100 ms sleep, about 5 s in all. It
     * returns without failing when time runs out, so the caller's own check reports the failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 50 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Login with the password, a track started and finished; the stored upload ("": none). */
    static String finishTrack(StandIn server, String password) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("server_host", "127.0.0.1").commit();
        sTracksActivity activity = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        // Written before the login and the track, so the upload has a service log to include; the
        // first test checks that it comes first in the uploaded file.
        try (FileWriter log = new FileWriter(new File(activity.logDir, "service_log.txt"))) {
            log.write("service line\n");
        }
        activity.buttons[10].performClick(); // Login
        ViewGroup login = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) login.getChildAt(0)).setText("tester");
        ((EditText) login.getChildAt(1)).setText(password);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Button 0 starts the track and button 2 finishes it; finishing is what sends the logs.
        activity.buttons[0].performClick();
        activity.buttons[2].performClick();
        File stored = new File(server.dir, "tester/" + activity.trackName + ".log");
        // When nothing is uploaded, this wait runs out after about 5 s and the read that follows
        // finds no file.
        waitFor(stored::exists);
        return server.read("tester/" + activity.trackName + ".log");
    }

    @Test
    public void finishingATrackUploadsTheLogsAsOneFileNamedForTheTrack() throws Exception {
        try (StandIn server = new StandIn("log_server.py")) {
            String text = finishTrack(server, "secret");
            assertTrue(text, text.startsWith("# service_log.txt\nservice line\n# logfile.txt\n"));
        }
    }

    @Test
    public void withoutAPasswordNothingIsUploaded() throws Exception {
        try (StandIn server = new StandIn("log_server.py")) {
            assertEquals("", finishTrack(server, ""));
        }
    }

    @Test
    public void refreshingTheMapShowsTheRainAtThePositionWithItsSource() throws Exception {
        try (StandIn server = new StandIn("weather_server.py")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit()
                    .putString("tile_server", "xs:127.0.0.1:" + server.port).commit();
            sTracksActivity activity = Robolectric.buildActivity(sTracksActivity.class).setup().get();
            Location here = new Location("gps");
            here.setLatitude(47.5);
            here.setLongitude(11.25);
            activity.compass.onLocation(here, true);
            activity.updateMap();
            waitFor(() -> activity.compass.overlay != null);
            // The server logs the request path and the rain value it answered, separated by tab,
            // newline or space. record[0] is the path with the position at four decimals, and
            // record[1] is the value.
            String[] record = server.read("requests.txt").split("[\t\n ]");
            assertEquals("/weather/rainviewer.com?lat=47.5000&lon=11.2500", record[0]);
            // The overlay must start with that value at one decimal, for example 2.0 gives "Rain
            // 2.0 mm/h ".
            String rain = String.format(Locale.US, "Rain %.1f mm/h ", Float.parseFloat(record[1]));
            assertTrue(activity.compass.overlay, activity.compass.overlay.startsWith(rain));
            assertEquals("rainviewer.com", activity.compass.attribution);
            assertTrue(activity.compass.attributionVisible);
        }
    }
}
