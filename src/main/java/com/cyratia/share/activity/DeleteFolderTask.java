/*
 * Deletes a folder tree off the UI thread, then dismisses the spinner. It posts the listing
 * refresh to the activity's handler so the list view is updated on the main thread.
 */
package com.cyratia.share.activity;

import android.app.ProgressDialog;

import java.io.File;

import task.BackgroundTask;

final class DeleteFolderTask extends BackgroundTask {
	final FileExplorerActivity activity;
	final File file;
	final ProgressDialog progressDialog;

	@Override
	public final void run () {
		FileExplorerActivity.deleteRecursively(file);
		try {
			// Keeps the spinner up for 1.5 seconds after deletion; an interrupt just ends the wait
			// early.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		progressDialog.dismiss();
		activity.handler.post(new Runnable() {
			@Override
			public final void run() {
				activity.refreshListing();
			}
		});
	}

	DeleteFolderTask(FileExplorerActivity a, File f, ProgressDialog d) {
		activity = a;
		file = f;
		progressDialog = d;
	}
}
