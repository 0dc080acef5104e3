/*
 * Cancels the countdown of the timeout dialog as soon as that dialog is dismissed.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.os.CountDownTimer;

/**
 * Mode 1: closing the timeout dialog stops the countdown.
 */
final class CountdownDismissListener implements DialogInterface.OnDismissListener {

	final CountDownTimer countDown;

	@Override
	public final void onDismiss (DialogInterface dialog) {
		// A dismiss listener fires however the dialog closes, whether by button, back key or code,
		// so every way out stops the countdown.
		countDown.cancel ();
	}

	CountdownDismissListener (sTracksTimer timer, CountDownTimer countDown, int mode) {
		this.countDown = countDown;
	}
}
