/*
 * Sets up the main screen and the app's folders, then relays between the user, the recording
 * service and the inherited track logic. onCreate fills the inherited paths and texts, builds the
 * charts and a TrackView, and registers UpdateReceiver for three broadcast actions. It then sends
 * "connect", offers to resume an existing current_track.gps, and starts a tick that posts itself
 * again every second. Each button's id equals its index in BUTTONS, and onClick switches on that
 * id. Many inherited hooks either redraw through refreshUi or have an empty body.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.chart.LineChartView;

import dialog.DialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The launcher: builds the main screen, creates the app's folders, starts DataService, takes its
 * broadcasts and runs the one-second tick.
 */
public class sTracksActivity extends sTracksInit implements View.OnClickListener, Runnable, ActionHandler {

	/**
	 * Request code for the course file picker; onActivityResult loads a course only for results
	 * carrying this code.
	 */
	static final int REQUEST_COURSE = 1;
	/**
	 * Each label's index becomes its button's id and the case in onClick, so the order here and
	 * those cases must change together. At five per row, the 15 buttons form three rows.
	 */
	static final String[] BUTTONS = {"Start", "Lap", "Finish", "Menu", "Course", "Units", "Theme", "Map", "Indoor", "Photo",
			"Login", "Lock", "Reset", "Battery", "Exit"};
	/**
	 * openMenu hands these items to DialogActionListener mode 12, which gets the clicked position.
	 */
	static final String[] MENU = {"Info", "LogCat", "Files", "Units", "Program Crash", "Log File", "Error File",
			"Trace File", "Debug Info", "Send Settings"};
	TextView[] valueViews;
	Button[] buttons;
	UpdateReceiver receiver;
	ActivityTouchListener touchListener;
	ActivityTouchListener lockListener;
	/**
	 * Written by UpdateReceiver on each provider broadcast and shown on the second status line; it
	 * stays empty until the first one arrives.
	 */
	String providerState = "";
	/**
	 * When this is 1, refreshUi puts "REC" and the track name in front of the GPS status.
	 */
	int viewState;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		mainActivity = this;
		// The handler is bound to the main looper, so the tick and the posted AttributionUpdater
		// run on the UI thread.
		handler = new Handler (Looper.getMainLooper ());
		appDir = getFilesDir ();
		tracksDir = new File (appDir, "gps");
		logDir = new File (appDir, "log");
		tempDir = new File (appDir, "tmp");
		waypointsDir = new File (appDir, "WayPoints");
		// mkdirs also creates any missing parents. It returns false for a folder that already
		// exists, which is why its result is ignored.
		for (File dir : new File[] {tracksDir, logDir, tempDir, new File (appDir, "srtm3"), waypointsDir})
			dir.mkdirs ();
		photoDir = waypointsDir;
		exportDir = new File (appDir, "export");
		logFile = new File (logDir, "logfile.txt");
		errorFile = new File (logDir, "error_log.txt");
		traceFile = new File (logDir, "trace_log.txt");
		tempFile = new File (tempDir, "track.tmp");
		openLog ();
		log ("sTracks start " + formatTimestamp (System.currentTimeMillis () / 1000));
		okText = "OK";
		cancelText = "Cancel";
		yesText = "Yes";
		noText = "No";
		resumeText = "Resume";
		deleteText = "Delete";
		confirmText = "Delete the interrupted track?";
		exitText = "Exit sTracks?";
		summaryText = "Movement detected";
		distanceText = "Distance";
		featureFlags [3] = true;
		lockText = "Display locked.";
		unlockText = "Unlock";

		altitudeChart = new LineChartView (this);
		speedChart = new LineChartView (this);
		sensorChart = new LineChartView (this);
		// Both names refer to one chart view, so heart rate and the other sensor values share it.
		heartRateChart = sensorChart;
		powerChart = new LineChartView (this);
		loadSettings ();
		initSensors ();
		// One TrackView is both the track listener and the compass whose position and overlay
		// WeatherRequest uses.
		trackListener = compass = new TrackView (this);
		// Mode 1 watches touches during normal use; mode 0 is the listener dispatchTouchEvent uses
		// while the display is locked.
		touchListener = new ActivityTouchListener (this, 1);
		lockListener = new ActivityTouchListener (this, 0);
		initViews ();

		receiver = new UpdateReceiver (this);
		IntentFilter filter = new IntentFilter ("STRACKS_UPDATE_TRACKPOINT");
		filter.addAction ("STRACKS_UPDATE_PROVIDER");
		filter.addAction ("STRACKS_UPDATE_DEVICE_MESSAGE");
		// The flag argument exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps from
		// delivering broadcasts to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver (receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver (receiver, filter);
		// The receiver is registered first, so broadcasts the service sends in reply to "connect"
		// have somewhere to arrive.
		sendEvent ("connect", null, null);

		File gps = new File (tracksDir, "current_track.gps");
		if (gps.exists ())
			offerResume (gps);
		lastInteraction = System.currentTimeMillis ();
		ready = true;
		// Posting this starts the tick; run posts itself again each time until onDestroy removes
		// it.
		handler.post (this);
	}

	@Override
	protected void onDestroy () {
		// Stops the self-posting tick before teardown. Unregistering matches the registration done
		// in onCreate.
		handler.removeCallbacks (this);
		unregisterReceiver (receiver);
		super.onDestroy ();
	}

	/**
	 * The one-second tick.
	 */
	@Override
	public final void run () {
		updateClock ();
		// The next run is posted after this one's work, so the period is 1000 ms plus whatever
		// updateClock takes.
		handler.postDelayed (this, 1000);
	}

	@Override
	final void updateClock () {
		// No ticks run while a track is being replayed, and UpdateReceiver also drops trackpoints
		// during that time.
		if (!loading)
			onTick (System.currentTimeMillis ());
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
		// While locked, the lock listener gets every touch and super is never called, so no view
		// receives it. Unlocked, touchListener sees each event first, but its result is ignored
		// and normal dispatch goes on.
		if (displayLocked)
			return lockListener.onTouch (mainView, event);
		touchListener.onTouch (mainView, event);
		return super.dispatchTouchEvent (event);
	}

	/**
	 * The main screen: status, track values, altitude and speed charts, track view, controls.
	 */
	@Override
	final void initViews () {
		LinearLayout root = new LinearLayout (this);
		root.setOrientation (LinearLayout.VERTICAL);
		root.setPadding (dp (8), dp (8), dp (8), dp (8));
		root.setBackgroundColor (themeIndex == 1 ? Color.BLACK : Color.WHITE);
		statusView = new TextView (this);
		styleTextView (statusView);
		statusView.setTextSize (14);
		root.addView (statusView);
		// Five rows in the order refreshUi fills them: time, distance, speed, altitude, and ascent
		// with descent.
		valueViews = new TextView [5];
		for (int i = 0; i < valueViews.length; i++) {
			valueViews [i] = new TextView (this);
			styleTextView (valueViews [i]);
			root.addView (valueViews [i]);
		}
		altitudeChartTitle = new TextView (this);
		speedChartTitle = new TextView (this);
		View[] views = {altitudeChartTitle, altitudeChart, speedChartTitle, speedChart, trackListener};
		int[] heights = {LayoutParams.WRAP_CONTENT, dp (90), LayoutParams.WRAP_CONTENT, dp (90), dp (140)};
		for (int i = 0; i < views.length; i++) {
			// A view that already has a parent cannot be added again, and Android throws if it is,
			// so the views are detached first in case initViews runs again.
			if (views [i].getParent () != null)
				((LinearLayout) views [i].getParent ()).removeView (views [i]);
			root.addView (views [i], new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, heights [i]));
		}
		buttons = new Button [BUTTONS.length];
		LinearLayout row = null;
		for (int i = 0; i < BUTTONS.length; i++) {
			// A new row starts at every fifth button. Index 0 creates the first row, so row is
			// never null when it is used.
			if (i % 5 == 0) {
				row = new LinearLayout (this);
				root.addView (row);
			}
			buttons [i] = new Button (this);
			buttons [i].setId (i);
			buttons [i].setText (BUTTONS [i]);
			buttons [i].setTextSize (11);
			buttons [i].setOnClickListener (this);
			// A width of 0 with weight 1 shares each row equally among its buttons.
			row.addView (buttons [i], new LinearLayout.LayoutParams (0, LayoutParams.WRAP_CONTENT, 1.0f));
		}
		ScrollView scroll = new ScrollView (this);
		scroll.addView (root);
		// mainView is the column inside the ScrollView, and it is the view passed to the touch
		// listeners.
		mainView = root;
		setContentView (scroll);
		refreshUi ();
	}

	@Override
	final void refreshUi () {
		// Returns early off the UI thread and before initViews has created the value views.
		if (!onUiThread () || valueViews == null) return;
		valueViews [0].setText ("Time  " + formatDuration (movingTime) + (lapCount > 0 ? "   Lap " + lapCount : ""));
		// In the units and scales the charts have (the Units dialog sets them).
		String[] unit = unitSystem == 0 ? new String[] {"km", "km/h", "m"} : new String[] {"mi", "mph", "ft"};
		// The chart scales serve as unit factors. Example: with factor 1, a totalDist of 12345 m
		// shows "12.35 km", and a speed of 5 m/s times 3.6 shows 18.0 km/h.
		double km = altitudeChart.getXScale (), kmh = speedChart.getYScale (), m = altitudeChart.getYScale ();
		valueViews [1].setText (formatUs ("Distance  %.2f %s", totalDist / 1000.0 * km, unit [0]));
		valueViews [2].setText (formatUs ("Speed  %.1f %s   avg %.1f", speed * 3.6 * kmh, unit [1], avgSpeed * 3.6 * kmh));
		double alt = getAltitude ();
		// -9999.0 marks a missing altitude and is shown as "--".
		valueViews [3].setText (alt == -9999.0 ? "Altitude  --" : formatUs ("Altitude  %.0f %s", alt * m, unit [2]));
		valueViews [4].setText (formatUs ("Ascent  %.0f %s   Descent %.0f %s", getAscent () * m, unit [2], getDescent () * m, unit [2]));
		altitudeChartTitle.setText ("Altitude (" + unit [2] + ")");
		speedChartTitle.setText ("Speed (" + unit [1] + ")");
		String gps = currentLocation == null ? "GPS: no fix" : formatUs ("GPS %.6f %.6f  %.0f m", currentLocation.getLatitude (),
				currentLocation.getLongitude (), currentLocation.getAccuracy ());
		statusView.setText ((viewState == 1 ? "REC " + trackName + "  " : "") + gps + "  (" + gpsFixCount + ")\n"
				+ providerState + "  " + deviceName);
		// The first button switches between Start and Stop, and Lap and Finish are only enabled
		// while trackActive holds.
		buttons [0].setText (tracking ? "Stop" : "Start");
		buttons [1].setEnabled (trackActive);
		buttons [2].setEnabled (trackActive);
		altitudeChart.invalidate ();
		speedChart.invalidate ();
		trackListener.invalidate ();
	}

	@Override
	public void onClick (View view) {
		switch (view.getId ()) {
			case 0:
				// Button 0 stops a running track; otherwise it starts the timer.
				if (tracking) stopTrack ();
				else startTimer ();
				break;
			case 1:
				lapTrack (0);
				break;
			case 2:
				endTrack (1, trackName, "red");
				break;
			case 3:
				openMenu ();
				break;
			case 4:
				// Opens the file explorer on the tracks folder, showing only .trk files; the
				// choice comes back in onActivityResult under REQUEST_COURSE.
				Intent intent = new Intent (this, FileExplorerActivity.class);
				intent.putExtra ("file_path", tracksDir.getPath ());
				ArrayList<String> extensions = new ArrayList<> ();
				extensions.add (".trk");
				intent.putStringArrayListExtra ("file_extensions", extensions);
				startActivityForResult (intent, REQUEST_COURSE);
				break;
			case 5:
				openDialog (2000, null);
				break;
			case 6:
				openDialog (3000, null);
				break;
			case 7:
				openDialog (3001, null);
				break;
			case 8:
				openDialog (4000, null);
				break;
			// Lock only sets the locked state, and dispatchTouchEvent then routes touches to
			// lockListener.
			case 11:
				setLocked (true);
				break;
			case 9:
			case 10:
			case 12:
			case 13:
				// Buttons 9, 10, 12 and 13 open dialog 5000 plus their id; for example, Battery
				// (13) opens 5013.
				openDialog (5000 + view.getId (), null);
				break;
			default:
				// Reached only by id 14, Exit: Yes uses DialogActionListener mode 6, "Don't save"
				// uses mode 8, and No just closes the dialog.
				DialogBuilder builder = new DialogBuilder (this, exitText);
				builder.setPositiveButton (yesText, new DialogActionListener (this, 6));
				builder.setNegativeButton (noText, null);
				builder.setNeutralButton ("Don't save", new DialogActionListener (this, 8));
				builder.show (true);
				break;
		}
	}

	@Override
	protected void onActivityResult (int request, int result, Intent data) {
		super.onActivityResult (request, result, data);
		// For request 9000 the result code is only logged.
		if (request == 9000)
			log ("waypoint photo: " + result);
		// A cancelled pick, missing data or a result without "file_path" loads nothing.
		if (request == REQUEST_COURSE && result == RESULT_OK && data != null && data.hasExtra ("file_path"))
			loadCourse (new File (data.getStringExtra ("file_path")));
	}

	/**
	 * Draws the course, copies it to current_course.trk and lets the service follow it.
	 */
	final void loadCourse (File trk) {
		File current = new File (appDir, "current_course.trk");
		// The copy is skipped when the chosen file is already current_course.trk, and a failed
		// copy ends the load before anything is drawn.
		if (!trk.equals (current) && !copyFile (trk, current)) return;
		loadTrack (current, true);
	}

	/**
	 * Offers to resume the track the service was recording when the app ended.
	 */
	final void offerResume (File gps) {
		String name = null;
		try (BufferedReader in = new BufferedReader (new FileReader (gps))) {
			// The first line of the .gps file is taken as the track name shown in the dialog.
			name = in.readLine ();
		} catch (IOException e) {
			log ("resume: " + e.toString ());
		}
		// resumeData is set in both branches; handle reads its file when the user chooses Resume.
		resumeData = new ResumeData (gps);
		if (name == null) {	// nothing to resume: dropped without asking
			new DialogActionListener (this, 4).onClick (null, 0);
			return;
		}
		pendingTrack = name;
		// Registering this as the action handler lets handle run as DialogActionListener's default
		// action. Resume uses mode 16 and Delete uses mode 5.
		actionHandler = this;
		DialogBuilder builder = new DialogBuilder (this, resumeText);
		builder.setMessage (name);
		builder.setPositiveButton (resumeText, new DialogActionListener (this, 16));
		builder.setNegativeButton (deleteText, new DialogActionListener (this, 5));
		builder.show (false);
	}

	/**
	 * Resume: replays the interrupted .gps, then the service records on.
	 */
	@Override
	public final void handle () {
		// Replays the interrupted recording together with the course at current_course.trk.
		loadGps (resumeData.getFile (), new File (appDir, "current_course.trk"), true);
	}

	@Override
	final void setViewState (int state) {
		viewState = state;
		refreshUi ();
	}

	@Override
	final void updateButtons () {
		refreshUi ();
	}

	@Override
	final void openMenu () {
		DialogBuilder builder = new DialogBuilder (this, "Menu");
		builder.setItems (MENU, new DialogActionListener (this, 12));
		builder.show (true);
	}

	@Override
	final void initSensors () {
		sensorManager = (SensorManager) getSystemService (SENSOR_SERVICE);
		// getDefaultSensor returns null on devices that have no pressure sensor.
		pressureSensor = sensorManager.getDefaultSensor (Sensor.TYPE_PRESSURE);
	}

	@Override
	final void updateStatus () {
		refreshUi ();
	}

	@Override
	final void startRecording () {
		startTimer ();
	}

	@Override
	final void stopRecording () {
		stopTrack ();
	}

	@Override
	final void pauseRecording () {
		stopTrack ();
	}

	@Override
	final void selectPage (int page) {
	}

	@Override
	final void refreshPages () {
	}

	@Override
	final void showField (int page, int field) {
	}

	@Override
	final void updatePage (int page) {
	}

	@Override
	public final void speak (String text) {
		sendEvent ("speak", text, "");
	}

	@Override
	final void resetTracking () {
		setState (0, null, null);
	}

	@Override
	final void fillLayout (LinearLayout layout, int page) {
	}

	@Override
	final void styleTextView (TextView textView) {
		textView.setTextSize (20);
		textView.setTextColor (themeIndex == 1 ? Color.WHITE : Color.BLACK);
	}

	@Override
	final void setViewColor (View view, int color) {
		view.setBackgroundColor (color);
	}

	@Override
	final void configureSeekBar (SeekBar seekBar, int min, int max, int step, int value) {
		// The bar counts in steps from min. Example: min 0, max 100, step 5 and value 35 give max
		// 20 and progress 7; integer division truncates any remainder.
		seekBar.setMax ((max - min) / step);
		seekBar.setProgress ((value - min) / step);
	}

	@Override
	final void styleImageButton (ImageButton imageButton) {
	}

	@Override
	final void animateView (View view, int mode) {
	}

	@Override
	final void releaseSensors () {
	}

	@Override
	final void showToast (String text) {
		showMessage (text);
	}

	@Override
	public final void showNotification (String text) {
		notifyUser (3000, appName, text);
	}

	@Override
	final void sendCommand (String command) {
		sendEvent (command, null, null);
	}

	@Override
	final void setStartTime (long time) {
		trackBeginTime = time;
	}

	@Override
	final void updateLocation () {
		refreshUi ();
	}

	@Override
	final void addLogEntry (long time, String tag, String text) {
		// The time arrives in milliseconds and is divided by 1000 for formatTimestamp.
		log (formatTimestamp (time / 1000) + " " + tag + ": " + text);
	}

	@Override
	final void updateChart () {
		altitudeChart.invalidate ();
		speedChart.invalidate ();
	}

	@Override
	final void updateMap () {
		trackListener.invalidate ();
		// AttributionUpdater is posted to run later on the handler's thread, wrapped in a
		// LayoutOwner that holds this activity.
		handler.post (new AttributionUpdater (new LayoutOwner (this), true));
	}

	@Override
	final void updateSummary () {
	}

	@Override
	final void closeMenu () {
	}

	@Override
	final void connectDevices () {
	}

	@Override
	final void disconnectDevices () {
	}

	@Override
	final void shutdown () {
		// finish leads on to onDestroy, which stops the tick and unregisters the receiver.
		finish ();
	}

	@Override
	final Drawable getIcon (int id) {
		// The getDrawable overload that takes a theme resolves the drawable against this
		// activity's theme and needs API 21.
		return getResources ().getDrawable (id, getTheme ());
	}
}
