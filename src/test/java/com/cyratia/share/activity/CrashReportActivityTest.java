/*
 * Opens the crash report screen with a report text and checks its dialog and buttons. The negative
 * dialog button reveals hiddenView, and the positive one starts the app's main activity. The send
 * button starts a chooser carrying the report and finishes, while close only finishes. The button
 * row is taken as the third child of the content's top view.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportActivityTest {
	@Test
	public void dialogRestartsOrShowsDetails_buttonsSendOrClose() {
		Intent intent = new Intent().putExtra("report", "NullPointerException at line 95");
		CrashReportActivity c = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
		assertEquals(View.GONE, c.hiddenView.getVisibility());

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The same dialog is used for both buttons, so the details button has to leave it usable.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, c.hiddenView.getVisibility());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = shadowOf(c).getNextStartedActivity();
		assertEquals("com.cyratia.stracks.sTracksActivity", launch.getComponent().getClassName());

		ViewGroup root = (ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();
		// The chooser wraps the send intent, whose text is the report unchanged.
		Intent send = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("NullPointerException at line 95", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(c.isFinishing());
	}

	@Test
	public void closeButtonOnlyCloses() {
		// Started without a report extra; close must start no activity.
		CrashReportActivity c = Robolectric.buildActivity(CrashReportActivity.class, new Intent()).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(2)).getChildAt(0).performClick();
		assertNull(shadowOf(c).getNextStartedActivity());
		assertTrue(c.isFinishing());
	}
}
