package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK of the colour picker's hex dialog: takes 1 to 6 hex digits as RRGGBB; other input is ignored.
 */
final class ColorOkListener implements DialogInterface.OnClickListener {
	final ColorPickerActivity activity;
	final EditText input;

	ColorOkListener(ColorPickerActivity a, EditText e) {
		activity = a;
		input = e;
	}

	@Override
	public final void onClick(DialogInterface d, int which) {
		String s = input.getText().toString().trim();
		if (!s.matches("[0-9a-fA-F]{1,6}")) return;
		int c = Integer.parseInt(s, 16) | 0xFF000000;
		activity.colorPicker.setColor(c);
		ColorPickerActivity.selectColor(activity, c);
	}
}
