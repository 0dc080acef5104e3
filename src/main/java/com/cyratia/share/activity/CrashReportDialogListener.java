/*
 * Dialog button handler for CrashReportActivity: kind 0 starts that activity's launch intent, kind
 * 1 reveals its hidden view, and any other kind does nothing. The activity passed in must be a
 * CrashReportActivity or the cast fails.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

final class CrashReportDialogListener implements DialogInterface.OnClickListener {
	final FragmentActivity activity;
	
	@Override
	public final void onClick (DialogInterface d, int b) {
		switch (kind) {
		case 0:
			CrashReportActivity a = (CrashReportActivity) activity;
			a.startActivity(a.launchIntent);
			break;
		case 1:
			((CrashReportActivity) activity).hiddenView.setVisibility(View.VISIBLE);
			break;
		}
	}

	public final int kind;
	public CrashReportDialogListener(FragmentActivity a, int k) {
		kind = k;
		activity = a;
	}
}
