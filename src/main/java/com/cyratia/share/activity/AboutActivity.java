/*
 * Builds the about screen in code. A line shows the app label followed by its version name, above
 * two equal-width buttons, Update and Cancel, whose clicks go to DialogButtonListener with kinds 0
 * and 1.
 */
package com.cyratia.share.activity;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * About screen: the app's name and version, and Update / Cancel buttons that return the choice as
 * "extra_about_result".
 */
public class AboutActivity extends FragmentActivity {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(25, 25, 25, 25);
		TextView text = new TextView(this);
		text.setTextSize(18);
		String version = "";
		// If the package lookup throws, version stays empty and only the label is shown.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		text.setText(getApplicationInfo().loadLabel(getPackageManager()) + " " + version);
		root.addView(text);

		LinearLayout buttons = new LinearLayout(this);
		Button update = new Button(this), cancel = new Button(this);
		update.setText("Update");
		update.setOnClickListener(new DialogButtonListener(this, 0));
		cancel.setText("Cancel");
		cancel.setOnClickListener(new DialogButtonListener(this, 1));
		// Width 0 with weight 1 on each button splits the row into two equal halves, whatever the
		// label lengths.
		buttons.addView(update, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}
}
