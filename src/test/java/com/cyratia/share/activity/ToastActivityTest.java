/*
 * Checks ToastActivity launched with only a text and a 1500 ms duration: the title view is gone,
 * the message shows the text, and the activity finishes on its own once the main looper has run
 * past that duration.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToastActivityTest {
	@Test
	public void showsTextWithoutTitleAndClosesAfterDuration() {
		Intent intent = new Intent().putExtra("text", "Saved").putExtra("duration", 1500);
		ToastActivity t = Robolectric.buildActivity(ToastActivity.class, intent).setup().get();
		assertEquals(View.GONE, t.titleView.getVisibility());
		assertEquals("Saved", t.messageView.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(t.isFinishing());
		// The two idles add up to 1000 + 600 = 1600 ms, which passes the 1500 ms duration, so the
		// close must have run by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(t.isFinishing());
	}
}
