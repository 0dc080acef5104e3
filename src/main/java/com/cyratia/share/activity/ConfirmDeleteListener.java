/*
 * Runs the positive answer of a confirm dialog chosen by kind. Kind 0 deletes the file, and any
 * other kind opens it in the viewer. Both paths end with a listing refresh; for a folder, the
 * refresh waits until the background task finishes.
 */
package com.cyratia.share.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	final FileExplorerActivity activity;
	final File file;

	@Override
	public final void onClick(DialogInterface b, int k) {
		switch (kind) {
		case 0:
			// Folders are deleted by a background task behind a spinner, since recursive deletion
			// can take a while; a plain file is deleted in place.
			if (file.isDirectory()) {
				ProgressDialog progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Deleting Folder");
				progressDialog.show();
				new DeleteFolderTask(activity, file, progressDialog).start();
			} else {
				file.delete();
				activity.refreshListing();
			}
			break;
		default:
			activity.openInViewer(file);
			activity.refreshListing();
			break;
		}
	}

	public final int kind;
	public ConfirmDeleteListener(FileExplorerActivity a, File f, int k) {
		kind = k;
		activity = a;
		file = f;
	}
}
