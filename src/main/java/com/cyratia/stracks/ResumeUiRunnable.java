package com.cyratia.stracks;

/**
 * Loading dialog of a replay: 0 show it, 1 all read, 2 close it and show the totals.
 */
final class ResumeUiRunnable implements Runnable {

	final GpsLoader loader;
	final int mode;

	@Override
	public final void run () {
		switch (mode) {
			case 0:
				loader.dialog.show (false);
				break;
			case 1:
				loader.progressBar.setProgress (loader.totalKb);
				break;
			default:
				loader.dialog.dismiss ();
				loader.track.updateButtons ();
				loader.track.refreshUi ();
				break;
		}
	}

	ResumeUiRunnable (GpsLoader loader, int mode) {
		this.loader = loader;
		this.mode = mode;
	}
}
