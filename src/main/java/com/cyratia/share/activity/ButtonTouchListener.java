/*
 * Handles touches on action buttons. Pressing darkens the background, and releasing restores the
 * activity's colour and runs the action chosen by the button's kind. Kind 0 opens a new-file
 * dialog, kind 1 jumps to the root folder, and any other kind closes the activity.
 */
package com.cyratia.share.activity;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import dialog.DialogBuilder;

final class ButtonTouchListener implements View.OnTouchListener {
	final BaseActionButton button;

	@Override
	public final boolean onTouch (View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(0xFF000066);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundColor(button.activity.backgroundColor);
			// The cast requires every button with this listener to be a FileActionButton; any
			// other BaseActionButton subclass throws ClassCastException here.
			switch (((FileActionButton) button).kind) {
			case 0:
				{
					FileExplorerActivity activity = button.activity;
					DialogBuilder dialog = new DialogBuilder(activity);
					dialog.setTitle("New File");
					LinearLayout container = new LinearLayout(activity);
					container.setOrientation(LinearLayout.VERTICAL);
					int pad = activity.density * 5;
					container.setPadding(pad, pad, pad, pad);
					TextView nameLabel = dialog.createTextView();
					nameLabel.setText("Name");
					nameLabel.setTextSize(19);
					container.addView(nameLabel);
					EditText nameInput = dialog.createEditText();
					nameInput.setText("");
					nameInput.setTextSize(20);
					nameInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					container.addView(nameInput);
					TextView contentLabel = dialog.createTextView();
					contentLabel.setText("Text");
					contentLabel.setTextSize(19);
					container.addView(contentLabel);
					EditText contentInput = dialog.createEditText();
					contentInput.setText("");
					contentInput.setTextSize(20);
					container.addView(contentInput);

					dialog.setView(container);
					// Kind 1 makes RenameOrCreateListener treat its second argument as the content
					// field and write that text to a new file in the current folder.
					dialog.setPositiveButton("OK", new RenameOrCreateListener(activity, nameInput, contentInput, 1));
					dialog.setNegativeButton("Cancel", new RefreshClickListener(activity, 2));
					dialog.show(false);
				}
				break;
			case 1:
				{
					FileExplorerActivity activity = button.activity;
					File file = activity.rootDir;
					// With no root folder set, the tap does nothing. Otherwise the root is pushed
					// onto history, just like a folder entered from the list.
					if (file != null) {
						activity.currentDir = file;
						activity.history.push(file);
						activity.refreshListing();
					}
				}
				break;
			default:
				button.activity.finish();
				break;
			}
		}
		// Returning true consumes every touch event, so the button's own click handling never
		// runs.
		return true;
	}

	ButtonTouchListener(BaseActionButton b) {
		button = b;
	}
}
