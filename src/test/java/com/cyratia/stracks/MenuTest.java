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
import org.robolectric.util.ReflectionHelpers;

/** The menu (DialogActionListener mode 12), a settings dialog and exit from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();

    AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuUnitsSwitchesChartsToImperial() {
        a.buttons[3].performClick(); // Menu
        shadowOf(latest()).clickOnItem(3); // Units
        AlertDialog units = latest();
        ((RadioGroup) units.findViewById(2001).getParent()).check(2001); // Imperial
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.unitSystem);
        assertEquals(0.621371192, (double) ReflectionHelpers.getField(a.altitudeChart, "xScale"), 1e-9);
        assertEquals(3.280839895, (double) ReflectionHelpers.getField(a.altitudeChart, "yScale"), 1e-9);
        assertEquals(1, a.getSharedPreferences("sTracksPrefsFile", 0).getInt("unit_system", 0));
    }

    @Test
    public void exitSavesAndStopsTheService() {
        shadowOf(a).clearStartedServices();
        a.buttons[14].performClick(); // Exit
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent exit = shadowOf(a).getNextStartedService();
        assertEquals("exit", exit.getStringExtra("cmd"));
        assertTrue(a.isFinishing() && a.exitRequested);
    }
}
