package com.cyratia.stracks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.service.DataService;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;

import dialog.DialogBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * What the dialog listeners reach: the service commands, the activity log, the pending resume
 * and the menu entries.
 */
public abstract class sTracksDialog extends sTracksRoot {

	final Context context = this;
	// The interrupted track offered for resume, and its .gps file.
	Object pendingTrack;
	ResumeData resumeData;
	int dialogStyle;
	// 0 GPS on, 1 GPS off (indoor).
	int gpsState;
	boolean exitRequested;
	boolean recordingSaved;
	boolean displayLocked;
	View mainView;
	// What the default button of a DialogActionListener does.
	ActionHandler actionHandler;
	// Fixed indoor speed in km/h, used while GPS is off.
	float indoorSpeed;
	File traceFile;
	File photoDir;
	String fileAuthority = "com.cyratia.stracks";

	abstract void startTimer ();

	abstract void setViewState (int state);

	abstract void saveSettings (boolean all);

	abstract void openDialog (int id, Object arg);

	/**
	 * Back to the idle screen with the given track name and default action.
	 */
	final void setState (int viewState, String name, ActionHandler handler) {
		this.trackName = name;
		this.actionHandler = handler;
		setViewState (viewState);
	}

	final SharedPreferences prefs () {
		return getSharedPreferences ("sTracksPrefsFile", MODE_PRIVATE);
	}

	final boolean isOnline () {
		return serviceRunning;
	}

	/**
	 * Starts DataService with the command and its parameters; null parameters are left out.
	 */
	final void sendEvent (String cmd, String param1, String param2) {
		log ("event: " + cmd + " " + param1 + " " + param2);
		Intent intent = new Intent (this, DataService.class);
		intent.putExtra ("cmd", cmd);
		if (param1 != null) intent.putExtra ("param1", param1);
		if (param2 != null) intent.putExtra ("param2", param2);
		startService (intent);
		serviceRunning = true;
	}

	/**
	 * A line to the activity log, and to logcat under the app's name (the viewer's "log" reads it);
	 * the log stays open while the activity lives.
	 */
	final void log (String text) {
		Log.i (appName, text);
		if (logWriter == null) return;
		try {
			synchronized (logWriter) {
				logWriter.write (text);
				logWriter.newLine ();
				logWriter.flush ();
			}
		} catch (IOException e) {
			logWriter = null;
		}
	}

	@Override
	final void writeLog (String text) {
		log (text);
	}

	final void openLog () {
		try {
			logWriter = new BufferedWriter (new FileWriter (logFile, true));
		} catch (IOException e) {
			logWriter = null;
		}
	}

	final boolean onUiThread () {
		return Looper.myLooper () == Looper.getMainLooper ();
	}

	@Override
	final void showMessage (String message) {
		log ("message: " + message);
		if (onUiThread ())
			Toast.makeText (this, message, Toast.LENGTH_SHORT).show ();
	}

	/**
	 * Resets the settings to their defaults: the preferences file is emptied and read again.
	 */
	final void resetAll () {
		prefs ().edit ().clear ().commit ();
		loadSettings ();
		initViews ();
	}

	/**
	 * The current position, and its address once the Geocoder found one.
	 */
	final void showInfo () {
		DialogBuilder builder = new DialogBuilder (this, appName + " " + appVersion);
		TextView view = builder.createTextView ();
		builder.setView (view);
		builder.setPositiveButton (okText, null);
		builder.show (true);
		if (currentLocation == null) {
			view.setText ("GPS: no fix");
			return;
		}
		view.setText (formatUs ("%.6f %.6f", currentLocation.getLatitude (), currentLocation.getLongitude ()));
		new AddressLookup (this, currentLocation.getLatitude (), currentLocation.getLongitude (), view).start ();
	}

	/**
	 * The viewer's name "log" shows the system log.
	 */
	final void showLog () {
		showFile (new File ("log"), false);
	}

	final void showFiles () {
		Intent intent = new Intent (this, FileExplorerActivity.class);
		intent.putExtra ("file_path", appDir.getPath ());
		startActivity (intent);
	}

	final void showFile (File file, boolean email) {
		Intent intent = new Intent (this, FileViewerActivity.class);
		intent.putExtra ("file_name", file.getPath ());
		intent.putExtra ("email", email);
		startActivity (intent);
	}

	final void showDebugInfo (boolean all) {
		String text = "gps_state = " + gpsState + "\nfixes = " + gpsFixCount + "\nlocation = " + currentLocation;
		if (all) text += "\nservice = " + serviceRunning;
		showMessage (text);
	}

	/**
	 * The text of a resource; an id that is no string resource gives "".
	 */
	final String resString (int id) {
		try {
			return getString (id);
		} catch (Exception e) {
			return "";
		}
	}

	final float readFloat (CharSequence text, float value) {
		try {
			return Float.parseFloat (text.toString ().trim ());
		} catch (NumberFormatException e) {
			return value;
		}
	}

	@Override
	final void setLocked (boolean locked) {
		if (locked) new DialogActionListener (this, 7).onClick (null, 0);
		else {
			displayLocked = false;
			mainView.setEnabled (true);
		}
	}
}
