package com.cyratia.stracks;

/**
 * An open dialog that redraws itself after a setting changed.
 */
interface ActiveDialog {
	void refresh ();
}
