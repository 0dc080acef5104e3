package com.cyratia.stracks;

import android.app.ProgressDialog;
import android.content.Intent;

import com.cyratia.share.activity.CrashReportActivity;

import task.BackgroundTask;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Mode 0: the crash test behind a progress dialog. A deliberate NullPointerException is written to
 * the trace file and its report shown on the crash-report screen.
 */
final class ProgressTask extends BackgroundTask {

	final sTracksDialog dialog;
	final ProgressDialog progress;

	@Override
	public final void run () {
		StringWriter trace = new StringWriter ();
		try {
			String missing = null;
			missing.length ();
		} catch (NullPointerException e) {
			e.printStackTrace (new PrintWriter (trace));
		}
		String report = dialog.appName + " " + dialog.appVersion + "\n" + trace;
		try (FileWriter out = new FileWriter (dialog.traceFile, true)) {
			out.write (report);
		} catch (IOException e) {
			dialog.log ("trace: " + e.toString ());
		}
		Intent intent = new Intent (dialog, CrashReportActivity.class);
		intent.putExtra ("report", report);
		dialog.startActivity (intent);
		progress.dismiss ();
	}

	ProgressTask (sTracksDialog dialog, ProgressDialog progress, int mode) {
		this.dialog = dialog;
		this.progress = progress;
	}
}
