/*
 * Tests the Units and Exit flows of sTracksActivity. A field builds a fresh activity for each
 * test, and latest() idles the main looper before fetching the newest AlertDialog, so that dialogs
 * posted by a click are already shown. Choosing Imperial must change the charts and value lines at
 * once, be saved as unit_system 1, and be applied again by a second activity built from the same
 * preferences.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu (DialogActionListener mode 12), a settings dialog and exit from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();

    AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Imperial in the charts' scales and titles and in the value lines. */
    static void assertImperial(sTracksActivity a) {
        // 0.621371192 miles per kilometre for the x scale and 3.280839895 feet per metre for the y
        // scale.
        assertEquals(0.621371192, a.altitudeChart.getXScale(), 1e-9);
        assertEquals(3.280839895, a.altitudeChart.getYScale(), 1e-9);
        assertEquals("Speed (mph)", a.speedChartTitle.getText().toString());
        // 1609.344 m is one statute mile, so after refreshUi the distance line must read 1.00 mi.
        a.totalDist = 1609.344;
        a.refreshUi();
        assertEquals("Distance  1.00 mi", a.valueViews[1].getText().toString());
    }

    @Test
    public void menuUnitsSwitchesToImperialAlsoAfterARestart() {
        a.buttons[3].performClick(); // Menu
        shadowOf(latest()).clickOnItem(3); // Units
        AlertDialog units = latest();
        ((RadioGroup) units.findViewById(2001).getParent()).check(2001); // Imperial
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.unitSystem);
        assertImperial(a);
        assertEquals(1, a.getSharedPreferences("sTracksPrefsFile", 0).getInt("unit_system", 0));
        assertImperial(Robolectric.buildActivity(sTracksActivity.class).setup().get());
    }

    @Test
    public void exitSavesAndStopsTheService() {
        // Services started during setup are cleared, so the next started service is the one sent
        // by Exit.
        shadowOf(a).clearStartedServices();
        a.buttons[14].performClick(); // Exit
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent exit = shadowOf(a).getNextStartedService();
        assertEquals("exit", exit.getStringExtra("cmd"));
        assertTrue(a.isFinishing() && a.exitRequested);
    }
}
