/*
 * Runnable that puts the activity's initialColor back into the picker and marks it as the selected
 * color.
 */
package com.cyratia.share.activity;

final class ColorRefreshTask implements Runnable {
	final ColorPickerActivity activity;

	ColorRefreshTask(ColorPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.colorPicker.setColor(activity.initialColor);
		ColorPickerActivity.selectColor(activity, activity.initialColor);
	}
}
