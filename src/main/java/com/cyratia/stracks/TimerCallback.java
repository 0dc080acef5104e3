package com.cyratia.stracks;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 15 s countdown shown in the text view; then the track is finished and the app ends.
 */
final class TimerCallback extends CountDownTimer {

	final sTracksTimer timer;
	final TextView view;

	@Override
	public final void onTick (long ms) {
		view.setText ("Finish sTracks in " + (ms + 999) / 1000 + " sec.");
	}

	@Override
	public final void onFinish () {
		timer.finishTrack ("Interaction Timeout");
		timer.finish ();
	}

	TimerCallback (sTracksTimer timer, TextView view) {
		super (15000, 1000);
		this.timer = timer;
		this.view = view;
	}
}
