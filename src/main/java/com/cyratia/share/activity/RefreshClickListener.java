/*
 * Dialog button handler that reloads the explorer listing. Every kind does the same thing, so the
 * kind value has no effect on the result.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;

final class RefreshClickListener implements DialogInterface.OnClickListener {
	final FileExplorerActivity activity;

	@Override
	public final void onClick(DialogInterface b, int k) {
		switch (kind) {
		case 0:
			activity.refreshListing();
			break;
		case 1:
			activity.refreshListing();
			break;
		case 2:
			activity.refreshListing();
			break;
		default:
			activity.refreshListing();
			break;
		}
	}

	public final int kind;
	public RefreshClickListener(FileExplorerActivity a, int k) {
		kind = k;
		activity = a;
	}
}
