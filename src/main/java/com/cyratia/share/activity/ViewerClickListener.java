/*
 * Handles the file viewer's buttons. Kind 0 offers the shown file through an email chooser, using
 * its name as both subject and body. Any other kind reloads the content and then queues a scroll.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

final class ViewerClickListener implements View.OnClickListener {
	final FileViewerActivity activity;

	@Override
	public final void onClick(View v) {
		switch (kind) {
		case 0:
			{
				FileViewerActivity a = activity;
				File file = a.file;
				final String[] addresses = new String[1];

				addresses[0] = "feedback@mail.example";
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
				emailIntent.putExtra(Intent.EXTRA_TEXT, file.getName());
				emailIntent.setType("message/rfc822");
				// The package name serves as the FileProvider authority, as in the explorer's
				// share action.
				emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(a, a.getPackageName(), file));
				a.startActivity(Intent.createChooser(emailIntent, "Export"));
			}
			break;
		default:
			// The path "log" selects the system log instead of a file on disk.
			if (activity.filePath.equals("log")) {
				activity.loadLogcat();
			} else {
				activity.loadFile();
			}
			// Posting to the scroll view queues the scroll on the UI thread, behind the reload.
			activity.scrollView.post(new ScrollTask(3, this));
			break;
		}
	}

	public final int kind;
	public ViewerClickListener(FileViewerActivity a, int k) {
		kind = k;
		activity = a;
	}
}
