/*
 * Cancels the countdown of the timeout dialog when the dialog button this listener is attached to
 * is clicked.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.os.CountDownTimer;

/**
 * Mode 9: Cancel of the timeout dialog stops the countdown.
 */
final class CountdownCancelListener implements DialogInterface.OnClickListener {

	final CountDownTimer countDown;

	@Override
	public final void onClick (DialogInterface dialog, int which) {
		// Cancelling the CountDownTimer keeps its onFinish from running, so the track is not
		// finished after this click.
		countDown.cancel ();
	}

	CountdownCancelListener (sTracksTimer timer, CountDownTimer countDown, int mode) {
		this.countDown = countDown;
	}
}
