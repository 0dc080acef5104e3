package com.cyratia.stracks;

import android.content.DialogInterface;
import android.os.CountDownTimer;

/**
 * Mode 1: closing the timeout dialog stops the countdown.
 */
final class ColorOkListener implements DialogInterface.OnDismissListener {

	final CountDownTimer countDown;

	@Override
	public final void onDismiss (DialogInterface dialog) {
		countDown.cancel ();
	}

	ColorOkListener (sTracksTimer timer, CountDownTimer countDown, int mode) {
		this.countDown = countDown;
	}
}
