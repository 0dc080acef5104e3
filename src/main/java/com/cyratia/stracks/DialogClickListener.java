/*
 * Applies choices made in settings dialogs when a dialog button or list item is clicked. view and
 * target hold whatever widgets or data the dialog passed, and each mode casts them to what it
 * expects, so a mismatch fails with ClassCastException at click time. Modes 0, 1 and 5 also cast
 * the activity to sTracksConfig. Mode 3 switches tracking to indoor mode, and the default mode
 * hands off to a camera app.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.core.content.FileProvider;

import dialog.DialogBuilder;

import java.io.File;

/**
 * Modes: 0 theme and style, 1 unit system, 2 copy the clicked string into an edit text, 3 GPS
 * delay, 5 the unit system's chart scales (applySettings), any other value takes a waypoint photo.
 */
final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    final sTracksDialog dialog;
    final View view;
    final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        switch (mode) {

            case 0:
                ((sTracksConfig) dialog).themeIndex = ((RadioGroup) view).getCheckedRadioButtonId() - 3000;
                ((sTracksConfig) dialog).styleIndex = ((RadioGroup) target).getCheckedRadioButtonId() - 4000;
                // Copied to DialogBuilder's static field so builders created later use the same
                // theme. initViews runs only after the indices are set and saved.
                DialogBuilder.themeIndex = ((sTracksConfig) dialog).themeIndex;
                ((sTracksConfig) dialog).applySettings();
                dialog.saveSettings(true);
                dialog.initViews();
                break;

            case 1:
                // Unit ids start at 2000.
                i = ((RadioGroup) view).getCheckedRadioButtonId();
                ((sTracksConfig) dialog).unitSystem = i - 2000;
                ((sTracksConfig) dialog).unitFlag = ((CheckBox) target).isChecked();
                ((sTracksConfig) dialog).applySettings();
                dialog.saveSettings(true);
                break;

            // Only unitSystem 0 keeps chart scales at 1, and otherwise 10 km shows as 6.21 and
            // 100 m as 328.1.
            case 5:
                boolean metric = (((sTracksConfig) dialog).unitSystem == 0);
                if (metric) {
                    dialog.altitudeChart.setXScale(1.0d);
                    dialog.altitudeChart.setYScale(1.0d);
                    dialog.speedChart.setXScale(1.0d);
                    dialog.speedChart.setYScale(1.0d);
                    ((sTracksConfig) dialog).sensorChart.setXScale(1.0d);
                    ((sTracksConfig) dialog).sensorChart.setYScale(1.0d);
                } else {
                    // km to miles, m to feet
                    dialog.altitudeChart.setXScale(0.621371192d);
                    // 3.280839895 converts metres to feet. The speed chart's Y axis uses the mile
                    // factor, so 36 km/h plots as 22.37.
                    dialog.altitudeChart.setYScale(3.280839895d);
                    dialog.speedChart.setXScale(0.621371192d);
                    dialog.speedChart.setYScale(0.621371192d);
                    ((sTracksConfig) dialog).sensorChart.setXScale(0.621371192d);
                    ((sTracksConfig) dialog).sensorChart.setYScale(1.0d);
                }
                break;

            case 2:
                ((EditText) view).setText(((String[]) target)[i]);
                dialogInterface.dismiss();
                break;

            case 3:

                // GPS is reported disabled before the state changes to indoor mode: gpsState 1 and
                // gpsMode 1, with no pressure sensor.
                dialog.sendEvent("gps", "disable", null);

                // A checked id of 1 sets the indoor speed to 0, and otherwise it is read from the text
                // field.
                if (((RadioGroup) view).getCheckedRadioButtonId() == 1) {
                    dialog.indoorSpeed = 0;
                }
                else {
                    dialog.indoorSpeed = dialog.readFloat(((EditText) target).getText(), dialog.indoorSpeed);
                }
                dialog.gpsState = 1;
                dialog.pressureSensor = null;
                dialog.gpsMode = 1;
                // The timer starts only after all indoor settings are in place.
                dialog.startTimer();
                dialogInterface.dismiss();
                break;

            default:

                dialog.log("Start Camera");
                ((EditText) view).getText().toString();
                // Image capture action with the output extra. The camera writes to
                // photoDir/waypoint.jpg, the same name on every capture.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                File file = new File(dialog.photoDir, "waypoint.jpg");
                // getUriForFile throws IllegalArgumentException if photoDir is outside the paths
                // configured for fileAuthority.
                intent.putExtra("output", FileProvider.getUriForFile(dialog.context, dialog.fileAuthority, file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The photo result comes back to the activity with request code 9000.
                dialog.startActivityForResult(intent, 9000);
                ((DialogBuilder) target).dismiss();
                break;
        }
    }

    public DialogClickListener(sTracksDialog dialog, View view, Object target, int mode) {

        this.mode = mode;
        this.dialog = dialog;
        this.view = view;
        this.target = target;
    }
}
