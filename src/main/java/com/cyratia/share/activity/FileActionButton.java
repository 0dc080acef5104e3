/*
 * Action-bar button carrying the integer kind that ButtonTouchListener switches on: 0 is new file,
 * 1 is root folder, and any other value closes the activity.
 */
package com.cyratia.share.activity;

import android.content.Context;

final class FileActionButton extends BaseActionButton {
	final FileExplorerActivity activity2;

	public FileActionButton(FileExplorerActivity a, Context c, String t, int k) {
		super(a, c, t);
		kind = k;
		activity2 = a;
	}

	public final int kind;
}
