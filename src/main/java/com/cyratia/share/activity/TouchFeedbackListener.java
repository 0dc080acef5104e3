/*
 * Touch listener for color picker buttons: on press it highlights the view, which must be a
 * Button, and schedules ResetButtonTask 500 ms later on the calling thread's looper.
 */
package com.cyratia.share.activity;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

final class TouchFeedbackListener implements View.OnTouchListener {
	final ColorPickerActivity activity;

	TouchFeedbackListener(ColorPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent m) {
		if (m.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(0xFF707070);
			((Button) v).setTextColor(0xFFFFFFFF);
			Handler handler = new Handler();
			handler.postDelayed(new ResetButtonTask(this, v), 500);
		}
		// Returning false leaves the event unconsumed, so normal click handling still runs.
		return false;
	}
}
