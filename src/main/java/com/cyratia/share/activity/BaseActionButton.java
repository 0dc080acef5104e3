/*
 * Base button for the explorer's action bar: it takes its colours from the activity and hands
 * every touch to a ButtonTouchListener, which acts on release.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.widget.Button;

abstract class BaseActionButton extends Button {
	final FileExplorerActivity activity;

	BaseActionButton(FileExplorerActivity a, Context c, String t) {
		super(c);
		activity = a;
		super.setBackgroundColor(activity.backgroundColor);
		super.setTextColor(activity.textColor);
		super.setText(t);
		super.setTextSize(19);
		super.setOnTouchListener(new ButtonTouchListener(this));
	}
}
