/*
 * Acts on the OK button of a name dialog. Kind 0 renames the File target to the typed name in the
 * current folder. Any other kind treats the target as an EditText and writes its text to a new
 * file of that name in the current folder. Either way, the listing is refreshed afterwards.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class RenameOrCreateListener implements DialogInterface.OnClickListener {
	final FileExplorerActivity activity;
	final EditText nameInput;
	final Object target;

	@Override
	public final void onClick(DialogInterface b, int k) {
		switch (kind) {
		case 0:
			{
				String newName = nameInput.getText().toString();
				File newFile = new File(activity.currentDir, newName);
				((File) target).renameTo(newFile);
				activity.refreshListing();
			}
			break;
		default:
			{
				String newName = nameInput.getText().toString();
				String text = ((EditText) target).getText().toString();
				File newFile = new File(activity.currentDir, newName);
				// A file that already has the typed name is overwritten from the start.
				try (FileOutputStream stream = new FileOutputStream(newFile)) {
					// Encodes with the platform default charset. A failed save is shown as a toast
					// and the listing is refreshed anyway.
					byte[] bytes = text.getBytes();
					stream.write(bytes, 0, bytes.length);
				} catch (IOException e) {
					activity.handler.post(new ToastRunnable(activity, "Error: " + e.getMessage(), 0));
				}
				activity.refreshListing();
			}
			break;
		}
	}

	public final int kind;
	public RenameOrCreateListener(FileExplorerActivity a, EditText n, Object t, int k) {
		kind = k;
		activity = a;
		nameInput = n;
		target = t;
	}
}
