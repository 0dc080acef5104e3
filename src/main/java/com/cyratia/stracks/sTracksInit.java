package com.cyratia.stracks;

import dialog.DialogBuilder;

/**
 * Touch handling: any touch counts as interaction for the timeouts.
 */
public abstract class sTracksInit extends sTracksTrack {

	boolean touching;
	// The Unlock dialog is showing.
	boolean unlockOffered;

	/**
	 * A touch consumed by the locked display; it offers to unlock, once until that dialog closes.
	 */
	final void handleTouch () {
		updateTouchState ();
		if (!displayLocked)
			return;
		showMessage ("Display locked.");
		if (unlockOffered)
			return;
		unlockOffered = true;
		DialogBuilder builder = new DialogBuilder (this, lockText);
		builder.setPositiveButton (unlockText, (d, which) -> setLocked (false));
		builder.setNegativeButton (cancelText, null);
		builder.setOnDismissListener (d -> unlockOffered = false);
		builder.show (false);
	}

	final void updateTouchState () {
		lastInteraction = System.currentTimeMillis ();
	}
}
