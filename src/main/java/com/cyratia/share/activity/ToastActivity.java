/*
 * Activity that shows an optional bold title and a message from the "title" and "text" extras in a
 * toast-type window without a title bar. It then closes itself through ToastCloseTimer after
 * "duration" milliseconds.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * Simple activity to show a toast-like message.
 */
public class ToastActivity extends FragmentActivity {

	LinearLayout layout;
	TextView titleView, messageView;
	String title = null, text = null;
	int duration = 1000;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);

		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(25, 25, 25, 25);
		titleView = new TextView(this);
		titleView.setTextSize(18);
		titleView.setTypeface(null, Typeface.BOLD);
		messageView = new TextView(this);
		messageView.setTextSize(18);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(titleView, p);
		layout.addView(messageView, p);
		setContentView(layout);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		text = intent.getStringExtra("text");
		// 3000 ms applies when the extra is absent; the field's initial 1000 is always replaced
		// here.
		duration = intent.getIntExtra("duration", 3000);
		// Without a title the title view is GONE and takes no space, so the message sits at the
		// top.
		if (title == null)
			titleView.setVisibility(View.GONE);
		else
			titleView.setText(title);
		messageView.setText(text);

		// The countdown starts only after the views are built and filled, so the full duration
		// counts from the moment the message is set.
		ToastCloseTimer timer = new ToastCloseTimer(this, duration);
		timer.start();
	}
}
