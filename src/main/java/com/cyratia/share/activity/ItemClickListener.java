/*
 * Handles taps in the file list. A folder becomes the current folder, is pushed onto history and
 * is relisted. An accepted file is returned as the activity result, with the current folder and
 * the file's absolute path, and any other file opens in the viewer.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	final FileExplorerActivity activity;

	ItemClickListener(FileExplorerActivity a) {
		activity = a;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		File file = (File) activity.listView.getItemAtPosition(i);
		if (file.isDirectory()) {
			activity.currentDir = file;
			activity.history.push(file);
			activity.refreshListing();
		} else {
			if (FileExplorerActivity.acceptsFile(activity, file)) {
				Intent data = new Intent();
				data.putExtra("dir_path", activity.currentDir.getPath());
				data.putExtra("file_path", file.getAbsolutePath());
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			} else {
				activity.openInViewer(file);
			}
		}
	}
}
