/*
 * Shows a short toast with a fixed message when run; callers post it to the activity's handler so
 * it runs on the main thread. Every kind behaves the same.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Context context;
	final String message;

	@Override
	public final void run() {
		switch (kind) {
		case 0:
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public final int kind;
	public ToastRunnable(Context c, String m, int k) {
		kind = k;
		context = c;
		message = m;
	}
}
