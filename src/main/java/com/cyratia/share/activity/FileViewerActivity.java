/*
 * Activity that shows a text file, or the device log when file_name is "log", in a scrolling
 * monospace text view. onCreate builds the views, adds Export and Reload buttons when the "email"
 * extra is true, and then loads the content once. Both loaders read into a fixed line buffer and
 * join the kept lines into one string. Back returns RESULT_OK with "file_viewer" set to "ok".
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileViewerActivity extends FragmentActivity {
	private LinearLayout rootLayout;
	ScrollView scrollView;
	private TextView textView;
	private Button exportButton, reloadButton;

	String filePath;
	File file;

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Read extra string from launching intent.
		filePath = bundle.getString("file_name");
		boolean email = bundle.getBoolean("email", false);

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		scrollView = new ScrollView(this);
		textView = new TextView(this);
		textView.setSingleLine(false);
		textView.setBackgroundColor(Color.BLACK);
		textView.setTextSize(16);
		// The second call wins, so the text is 17 dp.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		textView.setTypeface(Typeface.MONOSPACE);

		textView.setTextColor(Color.WHITE);
		scrollView.addView(textView);

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, 0);
		p.weight = 1;
		rootLayout.addView(scrollView, p);

		if (email) {
			LinearLayout h = new LinearLayout(this);
			p = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			p.weight = 1;
			// Margins are in pixels. Both buttons share this one LayoutParams with weight 1, so
			// they split the row evenly.
			p.setMargins(0, 12, 12, 0);

			exportButton = new Button(this);
			exportButton.setText("Export");
			exportButton.setTextSize(18);
			exportButton.setTypeface(null, Typeface.BOLD);
			exportButton.setTextColor(Color.WHITE);
			h.addView(exportButton, p);
			reloadButton = new Button(this);
			reloadButton.setText("Reload");
			reloadButton.setTextSize(18);
			reloadButton.setTypeface(null, Typeface.BOLD);
			reloadButton.setTextColor(Color.WHITE);
			h.addView(reloadButton, p);
			rootLayout.addView(h);
		}
		setContentView(rootLayout);

		// The buttons exist only in email mode, so the listeners are set only then;
		// ViewerClickListener mode 0 is Export and mode 1 is Reload.
		if (exportButton != null) exportButton.setOnClickListener(new ViewerClickListener(this, 0));
		if (reloadButton != null) reloadButton.setOnClickListener(new ViewerClickListener(this, 1));

		if (filePath.equals("log"))
			loadLogcat();
		else
			loadFile();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	public final void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("file_viewer", "ok");
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected final void onStart() {
		super.onStart();
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}

	// --------------------------- LoadFile -----------------------------------
	final void loadFile() {

		file = new File(filePath);
		// A missing file leaves the text empty and the title unchanged.
		if (!file.exists()) return;

		setTitle(file.getName());
		String out = new String();

		if (!file.exists()) {
			textView.setText("non-existing file");
			return;
		}

		int maxLines = 2048;
		String buffer[] = new String[maxLines];
		BufferedReader bufferedReader = null;
		FileReader fileReader = null;
		int count = 0;

		try {
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// Reading stops at 2048 lines, so a longer file shows only its first 2048 lines
				// and start below is always 0.
				if (count >= maxLines) break;
				buffer[count % maxLines] = line;
				count++;
			}
		} catch (IOException ex) {
			// On an I/O error a toast appears, and the lines read before it are still shown.
			Toast.makeText(this, "FileViewer: " + ex.toString(), Toast.LENGTH_SHORT).show();
		}

		// clean up
		try {
			if (fileReader != null) fileReader.close();
			if (bufferedReader != null) bufferedReader.close();
		} catch (IOException ex) {
			Toast.makeText(this, "FileViewer: " + ex.toString(), Toast.LENGTH_SHORT).show();
		}

		int start = count - maxLines;
		if (start < 0) start = 0;
		for (int i = start; i < count; i++)
			out = out + buffer[i % maxLines] + "\n";
		textView.setText(out);
	} // end of LoadFile

	// -------------------------------- LoadLogcat ------------------------------
	final void loadLogcat() {
		setTitle("LogCat");
		int maxLines = 512;
		String buffer[] = new String[maxLines];
		String text = new String();
		int colon;
		// create the process to run logcat
		Process process;
		BufferedReader bufferedReader;
		int count = 0;
		// -d dumps the current log and exits, so the read loop ends; -s silences every tag except
		// sTracks.
		String cmd = "logcat -d -s sTracks";
		try {
			process = Runtime.getRuntime().exec(cmd);
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// Ring buffer of 512 lines: each line overwrites slot count % 512, so only the
				// newest 512 survive.
				buffer[count % maxLines] = line;
				count++;
			}
			bufferedReader.close();
		} catch (Exception ex) {
			Toast.makeText(this, "FileViewer: " + ex.toString(), Toast.LENGTH_SHORT).show();
		}

		// Oldest kept line first: with 600 lines, start is 88, and slots 88 to 511 and then 0 to
		// 87 are read in order.
		int start = count - maxLines;
		if (start < 0) start = 0;
		for (int i = start; i < count; i++) {
			String entry = buffer[i % maxLines];
			colon = entry.indexOf(":");
			// Only the text after the first colon is kept, trimmed, which drops logcat's line
			// prefix; lines without a colon stay whole.
			if (colon != -1) entry = entry.substring(colon + 1).trim();
			text += entry + "\n";
		}
		textView.setText(text);
		// Posted to the scroll view so the scroll to the bottom runs after the new text is laid
		// out.
		scrollView.post(new ScrollTask(2,this));
	} // end of LoadLogcat

} /* --------------- end of class FileViewerActivity ---------------- */
