package com.cyratia.stracks;

/**
 * Mode 1: replay progress in KB and the totals text in the loading dialog.
 */
final class ProgressRunnable implements Runnable {

	final GpsLoader loader;
	final int kb;
	final String text;

	@Override
	public final void run () {
		loader.progressBar.setProgress (kb);
		loader.statusView.setText (text);
	}

	ProgressRunnable (GpsLoader loader, int kb, String text, int mode) {
		this.loader = loader;
		this.kb = kb;
		this.text = text;
	}
}
