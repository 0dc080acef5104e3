/*
 * Click listener for the crash report screen: mode 0 just closes the activity, while mode 1 or any
 * other value starts reportIntent first and then closes.
 */
package com.cyratia.share.activity;

import android.view.View;

final class CrashReportClickListener implements View.OnClickListener {
	final CrashReportActivity activity;
	public final int mode;

	public CrashReportClickListener(CrashReportActivity act, int m) {
		activity = act;
		mode = m;
	}

	@Override
	public final void onClick(View v) {

		switch (mode) {
			case 0:
				activity.finish();
				break;

			case 1:
			default:
				activity.startActivity(activity.reportIntent);
				activity.finish();
		}
	}
}
