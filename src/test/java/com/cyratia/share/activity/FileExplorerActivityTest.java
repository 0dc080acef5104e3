/*
 * Tests the file browser on a temporary folder: sorting, which files a tap returns, navigation,
 * opening the viewer, refused and allowed deletes, and creating files. start() passes the root
 * folder and adds the extension list only when extensions are given, so with none the extra is
 * absent. The first test checks an empty list separately. entries shows every visible file
 * whatever the extensions, and acceptsFile decides whether tapping a file returns it or opens it.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	FileExplorerActivity start(File root, String... extensions) {
		Intent intent = new Intent().putExtra("file_path", root.getPath());
		if (extensions.length > 0)
			intent.putStringArrayListExtra("file_extensions", new ArrayList<>(Arrays.asList(extensions)));
		return Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touchUp(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void foldersFirstThenNamesIgnoringCase_acceptsOnlyListedSuffixes() throws Exception {
		File b = tmp.newFile("b.gpx"), a = tmp.newFile("A.txt"), z = tmp.newFolder("z");
		List<File> l = new ArrayList<>(Arrays.asList(b, a, z));
		Collections.sort(l, new FileComparator());
		// Folders come first, then names compared without case: z, A.txt, b.gpx.
		assertEquals(Arrays.asList(z, a, b), l);
		FileExplorerActivity x = start(tmp.getRoot(), ".gpx");
		assertTrue(FileExplorerActivity.acceptsFile(x, b));
		assertTrue(FileExplorerActivity.acceptsFile(x, z));
		assertFalse(FileExplorerActivity.acceptsFile(x, a));

		Intent none = new Intent().putExtra("file_path", tmp.getRoot().getPath())
				.putStringArrayListExtra("file_extensions", new ArrayList<>());
		x = Robolectric.buildActivity(FileExplorerActivity.class, none).setup().get();
		// An empty extension list still lists every file.
		assertEquals(Arrays.asList(z, a, b), x.entries);
	}

	@Test
	public void browsesOpensAndPicks() throws Exception {
		File sub = tmp.newFolder("sub");
		// The dot file never appears in entries.
		tmp.newFile(".hidden");
		File txt = tmp.newFile("A.txt"), gpx = tmp.newFile("b.gpx");
		FileExplorerActivity x = start(tmp.getRoot(), ".gpx");
		// Although only .gpx is accepted, A.txt is listed as well.
		assertEquals(Arrays.asList(sub, txt, gpx), x.entries);

		// Tapping the folder enters it, and back returns to its parent.
		x.listView.performItemClick(null, 0, 0);
		assertEquals(sub, x.currentDir);
		x.onBackPressed();
		assertEquals(tmp.getRoot(), x.currentDir);

		// A file that acceptsFile rejects opens in the viewer with its path instead of being
		// returned.
		x.listView.performItemClick(null, 1, 1);
		Intent viewer = shadowOf(x).getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(txt.getPath(), viewer.getStringExtra("file_name"));

		// Delete outside devel mode and outside /maps/ is refused.
		x.listView.getOnItemLongClickListener().onItemLongClick(x.listView, null, 1, 1);
		// Item 2 of the long-press menu is delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals("Read Only", ShadowToast.getTextOfLatestToast());
		assertTrue(txt.exists());

		// An accepted file finishes with RESULT_OK, the folder path and the file's absolute path.
		x.listView.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(x).getResultCode());
		assertEquals(tmp.getRoot().getPath(), shadowOf(x).getResultIntent().getStringExtra("dir_path"));
		assertEquals(gpx.getAbsolutePath(), shadowOf(x).getResultIntent().getStringExtra("file_path"));
		assertTrue(x.isFinishing());
	}

	@Test
	public void createsFilesAndDeletesFoldersInDevelMode() throws Exception {
		tmp.newFile("pat.example");
		File dir = tmp.newFolder("old");
		new File(dir, "inner.txt").createNewFile();
		FileExplorerActivity x = start(tmp.getRoot());
		// The button bar is the third child of the list's parent: child 0 creates a file and child
		// 2 closes.
		LinearLayout bar = (LinearLayout) ((LinearLayout) x.listView.getParent()).getChildAt(2);

		// A lone ACTION_UP triggers the bar buttons.
		touchUp(bar.getChildAt(0));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Children 1 and 3 of the form are the name and content fields.
		LinearLayout form = (LinearLayout) shadowOf(d).getView();
		((EditText) form.getChildAt(1)).setText("new.txt");
		((EditText) form.getChildAt(3)).setText("hello");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("hello", new String(Files.readAllBytes(new File(tmp.getRoot(), "new.txt").toPath())));
		// After saving, the listing is refreshed and includes the new file.
		assertTrue(x.entries.contains(new File(tmp.getRoot(), "new.txt")));

		// a failed save is told, not shown as saved
		touchUp(bar.getChildAt(0));
		// The folder none does not exist, so the file cannot be written and a toast starting with
		// "Error: " is expected.
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(1)).setText("none/new.txt");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "));

		// Index 0 is the folder old, because folders sort first.
		x.listView.getOnItemLongClickListener().onItemLongClick(x.listView, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting a folder, here one that is not empty, asks for confirmation in a dialog titled
		// Delete Folder.
		assertEquals("Delete Folder", shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The delete completes away from the main looper, so the loop polls up to 100 times at 50
		// ms, about 5 s, idling each time so the listing can refresh.
		for (int i = 0; i < 100 && x.entries.contains(dir); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(dir.exists());
		assertFalse(x.entries.contains(dir));

		// Child 2 of the bar closes the browser.
		touchUp(bar.getChildAt(2));
		assertTrue(x.isFinishing());
	}
}
