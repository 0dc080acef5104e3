/*
 * Activity that lists one directory at a time and lets the user walk the file tree. onCreate reads
 * the launching intent, builds a path bar, the list and a New/Home/Exit button bar, and attaches
 * the item listeners. onResume and every directory change call refreshListing, which refills
 * entries from currentDir and updates the adapter. currentDir, homeDir and history hold the
 * navigation state, and Back climbs toward homeDir.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import dialog.DialogBuilder;

public class FileExplorerActivity extends FragmentActivity {
	// ---------- Variables ----------------------------------------------------
	boolean showHidden = false;
	/**
	 * On when the package name ends in "devel" or rootDir holds a file named pat.example; it keeps
	 * the package name in the shown path and makes homeDir the parent of rootDir.
	 */
	boolean develMode = false;
	int density = 1;
	int initialMode = 2;
	int backgroundColor = 0xFF505050, textColor = 0xFFFFFFFF;
	File rootDir;

	File currentDir, externalStorage, sdCard;
	File homeDir;
	Handler handler;
	TextView pathView;
	ListView listView;
	ArrayList entries;
	FileListAdapter adapter;
	String sdExternalPath, packageName;

	Stack history;
	String[] fileExtensions;

	// ---------- Utility methods ----------------------------------------------
	// Recursive delete for a file or directory
	static void deleteRecursively(File file) {
		// Children are removed before the directory itself, because File.delete cannot remove a
		// non-empty directory. One that cannot be listed is left.
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null)
			for (File c : children)
				deleteRecursively(c);
		file.delete();
	}

	protected int getFileIconResId() {
		return -1;
	}

	protected int getIconResId() {
		return -1;
	}

	/**
	 * A directory always passes; a file passes only when its name ends with one of fileExtensions,
	 * so with the empty default no file passes. It is a plain suffix test, so "txt" accepts both
	 * "a.txt" and "atxt".
	 */
	static boolean acceptsFile(FileExplorerActivity context, File file) {
		if (file.isDirectory()) return true;
		String name = file.getName();
		boolean r = false;
		for (String s : context.fileExtensions)
			if (name.endsWith(s)) r = true;
		return r;
	}

	// ---------- Application lifecycle ----------------------------------------
	/** Called when the activity is first created. */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// defaultStyle is static, so this value is shared by every user of DialogBuilder in the
		// process, not only this activity.
		DialogBuilder.defaultStyle = 2;
		
		// Rounds to the nearest whole multiple of 160 dpi: 240 dpi gives 1.5 + 0.5 = 2, and 480
		// dpi gives 3.5, cast to 3.
		density = (int) (getResources().getDisplayMetrics().densityDpi / 160.0f + 0.5f);
		handler = new Handler();

		externalStorage = Environment.getExternalStorageDirectory();
		sdCard = null;
		try {
			// Each app-specific external directory is cut before "/Android" to get its volume
			// root. A root whose canonical path differs from primary external storage becomes
			// sdCard, and the last such volume wins. Any exception ends the search with whatever
			// was found so far.
			File[] f = getExternalFilesDirs(null);
			for (int i = 0; i < f.length; i++) {
				String p = f[i].getPath(), s;
				int ix = p.indexOf("/Android");
				if (ix == -1) continue;
				s = p.substring(0, ix);
				if (!(new File(s).getCanonicalPath()).equals(externalStorage.getCanonicalPath())) {
					sdCard = f[i];
					sdExternalPath = sdCard.getPath();
				}
			}
		} catch (Exception x) {}

		rootDir = new File("/");
		fileExtensions = new String[0];

		// Read extra string from launching intent.
		final Intent intent = getIntent();
		if (intent.hasExtra("sd_external_path")) {
			sdExternalPath = intent.getStringExtra("sd_external_path");
			sdCard = new File(sdExternalPath);
		}
		if (intent.hasExtra("file_path")) {
			rootDir = new File(intent.getStringExtra("file_path"));
		}

		// Developer mode
		packageName = getPackageName();
		develMode = packageName.endsWith("devel") ? true : false;
		if (new File(rootDir, "pat.example").exists()) develMode = true;

		homeDir = rootDir;
		if (develMode) if (rootDir.getParentFile() != null) homeDir = rootDir.getParentFile();
		history = new Stack();
		history.push(currentDir = rootDir);

		if (intent.hasExtra("show_hidden_files"))
			showHidden = intent.getBooleanExtra("show_hidden_files", false);
		if (intent.hasExtra("file_extensions")) {
			ArrayList x = intent.getStringArrayListExtra("file_extensions");
			fileExtensions = (String[]) x.toArray(new String[x.size()]);
			Log.v("FileExplorer", "extensions n = " + fileExtensions.length);
			if (fileExtensions.length > 0) Log.v("FileExplorer", "ext = " + fileExtensions[0]);
		}

		final Context context = this;
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams LP;
		layout.setOrientation(LinearLayout.VERTICAL);
		// set the layouts
		pathView = new TextView(context);
		pathView.setTextSize(19);
		pathView.setTextColor(textColor);
		pathView.setBackgroundColor(backgroundColor);

		// Pixel sizes scaled by density: with density 3, padding is 12 and 24 px and the buttons
		// are 141 px high.
		int d4 = 4 * density, d8 = 8 * density, d47 = 47 * density;
		pathView.setPadding(d4, d8, d4, d8);
		pathView.setGravity(Gravity.CENTER_VERTICAL);

		listView = new ListView(context);
		listView.setId(android.R.id.list);

		LinearLayout buttonBar = new LinearLayout(context);
		FileActionButton b1, b2, b3;

		b1 = new FileActionButton(this, context, "New", 0);
		b2 = new FileActionButton(this, context, "Home", 1);
		b3 = new FileActionButton(this, context, "Exit", 2);
		// Width 0 with weight 1 makes the three buttons share the bar width equally; one
		// LayoutParams object serves all three.
		LP = new LinearLayout.LayoutParams(0, d47);
		LP.weight = 1;
		LP.topMargin = 0;
		LP.bottomMargin = 0;
		LP.leftMargin = 1;
		LP.rightMargin = 1;
		buttonBar.addView(b1, LP);
		buttonBar.addView(b2, LP);
		buttonBar.addView(b3, LP);

		// Height 0 with weight 1 gives the list all the height left over by the path bar and the
		// button bar.
		LP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		LP.weight = 1;
		LP.leftMargin = 1;
		LP.rightMargin = 1;
		layout.addView(pathView);
		layout.addView(listView, LP);
		layout.addView(buttonBar);

		// add listeners
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnItemLongClickListener(new ItemLongClickListener(this));

		// data
		entries = new ArrayList();
		adapter = new FileListAdapter(this, this, entries);
		listView.setAdapter(adapter);

		setContentView(layout);
	}

	@Override
	protected final void onResume() {
		refreshListing();
		super.onResume();
	}

	@Override
	public final void onBackPressed() {
		// Paths are compared as strings; at homeDir, Back closes the activity instead of climbing
		// further.
		if (currentDir.getPath().equals(homeDir.getPath())) {
			this.finish();
			return;
		}
		// At the filesystem root there is no parent, and Back does nothing. Each step up is pushed
		// onto history.
		File f = currentDir.getParentFile();
		if (f != null) {
			currentDir = f;
			history.push(currentDir);
			refreshListing();
		}
	}

	// ---------- Methods ------------------------------------------------------
	final void openInViewer(File file) {
		Bundle bundle = new Bundle();
		bundle.putString("file_name", file.getPath());
		bundle.putInt("update_interval", 0);
		// open the file in a viewer activity
		Intent viewer = new Intent(this, FileViewerActivity.class);
		viewer.putExtras(bundle);
		startActivity(viewer);
	}

	protected final void refreshListing() {
		// For package p, /data/user/0/p/files is shown as /files, and in develMode as p/files.
		String path = currentDir.getPath().replace("/data/user/0/", "");
		if (!develMode) path = path.replace(packageName, "");
		pathView.setText(path);
		entries.clear();
		// listFiles gives null for an unreadable directory, which leaves the list empty. Hidden
		// entries are skipped unless showHidden is set, and no extension filter is applied here.
		File[] content = currentDir.listFiles();
		if (content != null) {
			for (File f : content) {
				if (f.isHidden() && !showHidden) continue;
				entries.add(f);
			}
			Collections.sort(entries, new FileComparator());
		}
		adapter.notifyDataSetChanged();
	}

} /* --------------------- end of class FileExplorerActivity --------------- */
