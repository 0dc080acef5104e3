/*
 * Click listener shared by dialog-style activities, with the action chosen by mode. Modes 0 and 1
 * end the activity with RESULT_OK and an "extra_about_result" of "update" or "cancel". Any other
 * mode opens a hex color editor and needs the activity to be a ColorPickerActivity, or the cast
 * fails.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import dialog.DialogBuilder;

final class DialogButtonListener implements View.OnClickListener {
	final FragmentActivity activity;
	public final int mode;

	public DialogButtonListener(FragmentActivity a, int i) {
		activity = a;
		mode = i;
	}

	@Override
	public final void onClick(View v) {
		Intent intent;
		switch (mode) {
			case 0: // update
				intent = new Intent();
				intent.putExtra("extra_about_result", "update");
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			break;
			case 1: // Cancel
				intent = new Intent();
				intent.putExtra("extra_about_result", "cancel");
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			break;
			default: // Hex
				int color = ((ColorPickerActivity) activity).colorPicker.getColor();
				DialogBuilder d = new DialogBuilder(activity, "Color");
				EditText e = d.createEditText();
				// Only the low 24 bits are shown, as six hex digits, so alpha is dropped:
				// 0xFF3366CC becomes "3366cc".
				e.setText(String.format("%06x", color & 0xFFFFFF));
				e.setTextSize(20);
				d.setView(e);
				// OK passes the edit field to ColorOkListener, and Cancel uses
				// CrashReportDialogListener with mode 2.
				d.setPositiveButton("OK", new ColorOkListener((ColorPickerActivity) activity, e));
				d.setNegativeButton("Cancel", new CrashReportDialogListener(activity, 2));
				d.show(false);
			break;
		}
	}
}
