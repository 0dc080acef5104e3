package com.cyratia.stracks;

import android.widget.CompoundButton;

/**
 * Mode 2: the "don't ask again" box of the home position dialog.
 */
final class CheckedListener implements CompoundButton.OnCheckedChangeListener {

	final sTracksTimer timer;

	@Override
	public final void onCheckedChanged (CompoundButton button, boolean checked) {
		timer.homeEnabled = !checked;
	}

	CheckedListener (int mode, sTracksTimer timer) {
		this.timer = timer;
	}
}
