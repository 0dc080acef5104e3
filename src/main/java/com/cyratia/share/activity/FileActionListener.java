/*
 * Carries out the choice made in a file's long-press action list, then dismisses that list. Open
 * maps common extensions to a MIME type and hands a FileProvider URI to another app, or asks
 * whether to open unknown types as text in the built-in viewer. Share sends the URI through a
 * chooser. Delete and Rename first show their own dialogs, whose listeners do the work and refresh
 * the listing.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;

import dialog.DialogBuilder;

final class FileActionListener implements DialogInterface.OnClickListener {
	final FileExplorerActivity activity;
	final File file;
	final DialogBuilder dialog;

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		// which is the row index from ActionListAdapter: 0 Open, 1 Share, 2 Delete, 3 Rename. 4 returns
		// the file as the activity result, like tapping an accepted file.
		if (which == 0) {
			// Suffix matching is case-sensitive, so "photo.JPG" gets no type and falls through to
			// the open-as-text prompt.
			String mimeType = null;
			String name = file.getName();
			if (name.endsWith(".txt")) {
				mimeType = "text/plain";
			} else if (name.endsWith(".html") || name.endsWith(".htm")) {
				mimeType = "text/html";
			} else if (name.endsWith(".pdf")) {
				mimeType = "application/pdf";
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
				mimeType = "image/jpg";
			} else if (name.endsWith(".png")) {
				mimeType = "image/png";
			} else if (name.endsWith(".mp3")) {
				mimeType = "audio/mpeg";
			}

			if (mimeType == null) {
				DialogBuilder confirm = new DialogBuilder(activity);
				confirm.setTitle(file.getName());
				confirm.setMessage("Open as text ?");
				// Kind 1 of ConfirmDeleteListener opens the file in the viewer; it does not delete
				// it.
				confirm.setPositiveButton("OK", new ConfirmDeleteListener(activity, file, 1));
				confirm.setNegativeButton("Cancel", new RefreshClickListener(activity, 3));
				confirm.show(false);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package name serves as the FileProvider authority. getUriForFile throws
				// IllegalArgumentException for a file outside the provider's configured paths.
				Uri uri = FileProvider.getUriForFile(activity, activity.packageName, file);
				intent.setDataAndType(uri, mimeType);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			}
		} else if (which == 1) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			Uri uri = FileProvider.getUriForFile(activity, activity.packageName, file);
			// The type is always sent as text/plain, whatever the file holds.
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			activity.startActivity(Intent.createChooser(intent, "Share File"));
		} else if (which == 2) {
			// Outside development mode, only paths containing "/maps/" may be deleted; any other
			// path gets a "Read Only" toast instead.
			if (activity.develMode || file.getPath().indexOf("/maps/") != -1) {

				DialogBuilder confirm = new DialogBuilder(activity);
				if (file.isDirectory())
					confirm.setTitle("Delete Folder");
				else
					confirm.setTitle("Delete File");
				confirm.setMessage(file.getName());
				// Kind 0 performs the delete; for a folder it runs in the background behind a
				// spinner.
				confirm.setPositiveButton("OK", new ConfirmDeleteListener(activity, file, 0));
				confirm.setNegativeButton("Cancel", new RefreshClickListener(activity, 0));
				confirm.show(false);
			} else {
				activity.handler.post(new ToastRunnable(activity, "Read Only", 0));
			}

		} else if (which == 3) {
			if (activity.develMode) {
				DialogBuilder renameDialog = new DialogBuilder(activity);
				renameDialog.setTitle("Rename File");
				renameDialog.setMessage(file.getName());
				EditText nameInput = renameDialog.createEditText();
				nameInput.setText("");
				nameInput.setTextSize(20);
				nameInput.requestFocus();
				LinearLayout container = new LinearLayout(activity);
				container.setOrientation(LinearLayout.VERTICAL);
				container.addView(nameInput);

				// addView gave the input LinearLayout params, so this cast holds, and the margin
				// takes effect when the dialog lays out.
				LinearLayout.LayoutParams p =
					(LinearLayout.LayoutParams) nameInput.getLayoutParams();
				p.bottomMargin = 20;
				renameDialog.setView(container);

				// Kind 0 renames the file to the typed name inside the activity's current folder.
				renameDialog.setPositiveButton("OK", new RenameOrCreateListener(activity, nameInput, file, 0));
				renameDialog.setNegativeButton("Cancel", new RefreshClickListener(activity, 1));
				renameDialog.show(false);
			} else {
				activity.handler.post(new ToastRunnable(activity, "Read Only Access", 0));
			}
		} else if (which == 4) {
			Intent data = new Intent();
			data.putExtra("dir_path", activity.currentDir.getPath());
			data.putExtra("file_path", file.getAbsolutePath());
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
		// Dismissal runs after every branch, including those that finished the activity or opened
		// another dialog.
		dialog.dismiss();
	}

	FileActionListener(FileExplorerActivity a, File f, String n, int p, DialogBuilder d) {
		activity = a;
		file = f;
		dialog = d;
	}
}
