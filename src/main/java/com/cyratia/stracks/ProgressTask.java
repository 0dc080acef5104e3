package com.cyratia.stracks;

import dialog.AlertBuilder;

import task.BackgroundTask;

/**
 * Mode 0: the service crash test ("crash") behind a progress dialog.
 */
final class ProgressTask extends BackgroundTask {

	final sTracksDialog dialog;
	final AlertBuilder progress;
	final int mode;

	@Override
	public final void run () {
		dialog.sendEvent ("crash", null, null);
		progress.dismiss ();
	}

	ProgressTask (sTracksDialog dialog, AlertBuilder progress, int mode) {
		this.dialog = dialog;
		this.progress = progress;
		this.mode = mode;
	}
}
