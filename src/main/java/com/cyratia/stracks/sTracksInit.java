package com.cyratia.stracks;

/**
 * Touch handling: any touch counts as interaction for the timeouts.
 */
public abstract class sTracksInit extends sTracksTrack {

	boolean touching;

	/**
	 * A touch consumed by the locked display.
	 */
	final void handleTouch () {
		updateTouchState ();
		if (displayLocked)
			showMessage ("Display locked.");
	}

	final void updateTouchState () {
		lastInteraction = System.currentTimeMillis ();
	}
}
