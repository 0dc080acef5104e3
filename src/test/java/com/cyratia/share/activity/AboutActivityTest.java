/*
 * Checks the about screen's two buttons: the first finishes the activity with RESULT_OK and an
 * extra_about_result of update, the second returns cancel.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	static AboutActivity start() {
		return Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
	}

	static void click(AboutActivity a, int button) {
		ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
		// The button row is taken to be the second child of the layout's top view.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
		buttons.getChildAt(button).performClick();
	}

	@Test
	public void buttonsReturnUpdateOrCancel() {
		AboutActivity a = start();
		click(a, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("update", shadowOf(a).getResultIntent().getStringExtra("extra_about_result"));
		assertTrue(a.isFinishing());

		// A new activity is started for the second button, because the first one has finished.
		a = start();
		click(a, 1);
		assertEquals("cancel", shadowOf(a).getResultIntent().getStringExtra("extra_about_result"));
	}
}
