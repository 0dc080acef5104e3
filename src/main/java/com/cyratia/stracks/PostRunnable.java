package com.cyratia.stracks;

import android.view.WindowManager;

/**
 * Posted on the UI thread: 0 timer start (screen stays on), 1 finish (screen may turn off), 2/3
 * before/after a course load.
 */
final class PostRunnable implements Runnable {

	final sTracksTrack track;
	final int mode;

	@Override
	public final void run () {
		switch (mode) {
			case 0:
				if (track.keepScreenOn)
					track.getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 1:
				track.getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 2:
				track.showMessage ("Loading course ...");
				break;
			default:
				track.showMessage (track.courseName);
				track.refreshUi ();
				break;
		}
	}

	PostRunnable (sTracksTrack track, int mode) {
		this.track = track;
		this.mode = mode;
	}
}
