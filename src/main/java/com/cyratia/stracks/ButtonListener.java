package com.cyratia.stracks;

import android.content.DialogInterface;
import android.os.CountDownTimer;

/**
 * Mode 9: Cancel of the timeout dialog stops the countdown.
 */
final class ButtonListener implements DialogInterface.OnClickListener {

	final sTracksTimer timer;
	final CountDownTimer countDown;
	final int mode;

	@Override
	public final void onClick (DialogInterface dialog, int which) {
		countDown.cancel ();
	}

	ButtonListener (sTracksTimer timer, CountDownTimer countDown, int mode) {
		this.timer = timer;
		this.countDown = countDown;
		this.mode = mode;
	}
}
