/*
 * Picker view that repaints ColorPickerActivity's color label and up to three sample views on each
 * color change. The new color becomes their background and a contrasting color their text. It
 * writes straight into the activity's views, so colorLabel must exist before any color change,
 * while each sample view may be null.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.graphics.Color;

// Color picker view that shows the current color in the label and sample views.
final class ColorPreviewView extends ColorPickerActivity.ColorPickerView {

	final ColorPickerActivity activity;

	ColorPreviewView(ColorPickerActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public final void onColorChanged(int color) {
		int r, g, b, fg;
		String text;
		r = Color.red(color);
		g = Color.green(color);
		b = Color.blue(color);
		// The label shows the activity's color name and the RGB part in lowercase hex, with alpha
		// dropped: 0xFF3366CC shows as "name   0x3366cc".
		text = String.format("%s   0x%02x%02x%02x", activity.colorName, r, g, b);

		fg = ColorPickerActivity.ColorPickerView.contrastColor(color);

		activity.colorLabel.setBackgroundColor(color);
		activity.colorLabel.setTextColor(fg);
		activity.colorLabel.setText(text);

		if (activity.sampleView1 != null) {
			activity.sampleView1.setBackgroundColor(color);
			activity.sampleView1.setTextColor(fg);
		}
		if (activity.sampleView2 != null) {
			activity.sampleView2.setBackgroundColor(color);
			activity.sampleView2.setTextColor(fg);
		}
		if (activity.sampleView3 != null) {
			activity.sampleView3.setBackgroundColor(color);
			activity.sampleView3.setTextColor(fg);
		}
	}
}

/* ---------- end of class ColorPreviewView ---------- */
