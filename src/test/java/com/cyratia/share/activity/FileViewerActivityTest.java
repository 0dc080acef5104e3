/*
 * Tests the text viewer. start() passes a file name and an email flag, and text() reads the
 * TextView inside scrollView. The button row below the scroll view holds export at 0 and reload at
 * 1, and back returns RESULT_OK with file_viewer set to ok. A missing file leaves the text empty,
 * and the name log shows the app's log lines instead of a file.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileViewerActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static FileViewerActivity start(String name, boolean email) {
		Intent intent = new Intent().putExtra("file_name", name).putExtra("email", email);
		return Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
	}

	public static String text(FileViewerActivity v) {
		return ((TextView) v.scrollView.getChildAt(0)).getText().toString();
	}

	@Test
	public void showsExportsReloadsAndReturns() throws Exception {
		File f = tmp.newFile("notes.txt");
		Files.write(f.toPath(), "one\ntwo\n".getBytes());
		FileViewerActivity v = start(f.getPath(), true);
		// The title is the file's name without its folder.
		assertEquals("notes.txt", v.getTitle().toString());
		assertEquals("one\ntwo\n", text(v));

		LinearLayout buttons = (LinearLayout) ((LinearLayout) v.scrollView.getParent()).getChildAt(1);
		((Button) buttons.getChildAt(0)).performClick();
		Intent chooser = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Export offers a chooser for a message/rfc822 send whose stream is a content URI under
		// the app's authority, not a file path.
		assertEquals("message/rfc822", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("com.cyratia.stracks", stream.getAuthority());

		// The file changes on disk, so reload has to read it again.
		Files.write(f.toPath(), "three\n".getBytes());
		((Button) buttons.getChildAt(1)).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the scroll after the reload
		assertEquals("three\n", text(v));

		v.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		assertEquals("ok", shadowOf(v).getResultIntent().getStringExtra("file_viewer"));
	}

	@Test
	public void missingFileLeavesTheViewEmpty() {
		FileViewerActivity v = start(new File(tmp.getRoot(), "gone.txt").getPath(), false);
		assertEquals("", text(v));
	}

	@Test
	public void logShowsTheAppsLogLines() {
		// Only lines tagged sTracks are shown, each ending in a newline; the line tagged Other is
		// left out.
		Log.i("sTracks", "track started: 12 km");
		Log.i("Other", "not ours");
		FileViewerActivity v = start("log", false);
		assertEquals("LogCat", v.getTitle().toString());
		assertTrue(text(v), text(v).contains("track started: 12 km\n"));
		assertFalse(text(v).contains("not ours"));
	}
}
