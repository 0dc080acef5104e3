/*
 * Runs 500 ms after a color picker button press and acts on the button's Integer tag. A tag of -1
 * closes the activity without a result. Any other negative tag greys the button and returns the
 * picker color as color1 and color2, plus param1, with RESULT_OK. Tags of 0 or more do nothing.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ResetButtonTask implements Runnable {
	final TouchFeedbackListener listener;
	final View view;

	ResetButtonTask(TouchFeedbackListener listener, View view) {
		this.listener = listener;
		this.view = view;
	}

	@Override
	public final void run() {
		int tag = (Integer) view.getTag();
		if (tag == -1) {
			listener.activity.finish();
			return;
		}
		int color = listener.activity.colorPicker.getColor();
		if (tag < 0) {
			view.setBackgroundColor(0xFFA0A0A0);
			Intent intent = new Intent();
			intent.putExtra("color1", color);
			intent.putExtra("color2", color);
			intent.putExtra("param1", listener.activity.param1);
			listener.activity.setResult(Activity.RESULT_OK, intent);
			listener.activity.finish();
		}
	}
}
