/*
 * Shows the action list for a long-pressed entry; FileActionListener interprets the index of the
 * chosen row.
 */
package com.cyratia.share.activity;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import dialog.DialogBuilder;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final FileExplorerActivity activity;

	ItemLongClickListener(FileExplorerActivity a) {
		activity = a;
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
		File file = (File) activity.listView.getItemAtPosition(i);
		String path = file.getPath();

		// Outside development mode, a folder whose path lacks "/maps/" only gets a "Folder" toast.
		// Files and maps folders always get the menu.
		if (!activity.develMode && file.isDirectory() && path.indexOf("/maps/") == -1) {
			activity.handler.post(new ToastRunnable(activity, "Folder", 0));
		} else {
			String name = file.getName();
			DialogBuilder dialog = new DialogBuilder(activity, name);
			// The order of these labels fixes the index FileActionListener receives, so the two
			// must stay in step.
			String[] actions = { "Open", "Share", "Delete", "Rename" };
			dialog.setAdapter(
				new ActionListAdapter(activity, actions),
				new FileActionListener(activity, file, name, i, dialog)
			);
			dialog.show(false);
		}
		// Returning true marks the long press as handled, so no tap event follows it.
		return true;
	}
}
