/*
 * Builds a crash screen in code from the "report" extra, using a fixed text when it is missing. It
 * prepares two intents up front: a chooser around an e-mail carrying the report, and the app's own
 * launch intent. It keeps them in fields together with the hidden details view.
 * CrashReportClickListener and CrashReportDialogListener read these fields by kind, 0 and 1 for
 * the Close and Send Report buttons and 0 and 1 for the dialog's Restart and Details.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import dialog.DialogBuilder;

/**
 * Shown after a crash with the report text of the "report" extra. A dialog offers a restart or
 * the details; the buttons close, or send the report by e-mail and close.
 */
public class CrashReportActivity extends FragmentActivity {
	Intent reportIntent, launchIntent;
	View hiddenView;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String report = getIntent().getStringExtra("report");
		if (report == null) report = "No report.";

		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		email.putExtra(Intent.EXTRA_SUBJECT, "Crash report");
		email.putExtra(Intent.EXTRA_TEXT, report);
		email.setType("message/rfc822");
		reportIntent = Intent.createChooser(email, "Send Report");
		// Resolved here so the dialog's Restart choice only has to start it later.
		launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(25, 25, 25, 25);
		TextView title = new TextView(this);
		title.setTextSize(18);
		title.setText("The app has stopped.");
		root.addView(title);
		TextView details = new TextView(this);
		details.setText(report);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(details);
		hiddenView = scroll;
		// The report's scroll view starts GONE and takes no space until Details makes it visible;
		// its weight 1 then lets it fill the height between the title and the buttons.
		hiddenView.setVisibility(View.GONE);
		root.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button close = new Button(this), send = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new CrashReportClickListener(this, 0));
		send.setText("Send Report");
		send.setOnClickListener(new CrashReportClickListener(this, 1));
		buttons.addView(close, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(send, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);

		DialogBuilder dialog = new DialogBuilder(this, "Program Crash");
		dialog.setMessage("Restart the app?");
		dialog.setPositiveButton("Restart", new CrashReportDialogListener(this, 0));
		dialog.setNegativeButton("Details", new CrashReportDialogListener(this, 1));
		// Shown last, after setContentView, so the screen behind the dialog is already complete.
		dialog.show(false);
	}
}
