/*
 * Click listener for color swatches: the swatch's Integer tag indexes activity.colors, and that
 * color is marked selected and set on the picker.
 */
package com.cyratia.share.activity;

import android.view.View;

final class SwatchClickListener implements View.OnClickListener {

	final ColorPickerActivity activity;

	SwatchClickListener(ColorPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		int i = (Integer) v.getTag();
		int swatchcolor = (Integer) activity.colors.get(i);
		ColorPickerActivity.selectColor(activity, swatchcolor);
		activity.colorPicker.setColor(swatchcolor);
	}
}
