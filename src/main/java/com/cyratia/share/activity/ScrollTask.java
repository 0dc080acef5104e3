/*
 * Runnable whose mode picks the action and the type the target must have. Mode 0 scrolls the color
 * picker strip, and 1 refreshes the listing after a DeleteFolderTask. Modes 2 and 3 scroll a file
 * viewer to the bottom, and any other mode does nothing.
 */
package com.cyratia.share.activity;

import android.view.View;

final class ScrollTask implements Runnable {
	public final int mode;
	final Object target;

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				// Keeps 1.5 swatches visible left of the selection: left 300 with swatchSize 80
				// gives 300 - 120 = 180, clamped at 0.
				int offset = (int) (((ColorPickerActivity) target).selectedView.getLeft()
				        - ((ColorPickerActivity) target).swatchSize * 1.5f);
				if (offset < 0) offset = 0;
				((ColorPickerActivity) target).scrollView.smoothScrollTo(offset, 0);
			break;		
			case 1:
				((DeleteFolderTask) target).activity.refreshListing();
			break;
			case 2:
			 ((FileViewerActivity) target).scrollView.fullScroll(View.FOCUS_DOWN);
			break;
			case 3:
				((ViewerClickListener) target).activity.scrollView.fullScroll(View.FOCUS_DOWN);
			break;
		}
	}

	public ScrollTask(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}
}
