/*
 * Countdown that ignores its one-second ticks and finishes the toast activity once the given
 * duration has passed.
 */
package com.cyratia.share.activity;

import android.os.CountDownTimer;

final class ToastCloseTimer extends CountDownTimer {
	final ToastActivity activity;

	// fires every second (1000 msec), runs for 'duration' msec
	ToastCloseTimer(ToastActivity activity, long duration) {
		super(duration, 1000);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		activity.finish();
	}

	@Override
	public void onTick(long millisUntilFinished) {}
}
