/*
 * Exercises the dialogs of sTracksActivity under Robolectric. Each test builds a fresh activity
 * with start(), clicks a main-screen button or a Menu row, fills the latest AlertDialog through
 * its content view and presses a dialog button. Results are read back from the shared preferences
 * file, from fields of the activity, and from the intents it starts: service commands are matched
 * on their cmd extra, screens on their action or class name. Background work is awaited by
 * polling, with short sleeps between main looper idles, and fixes are fed straight to the
 * activity's receiver.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.FileViewerActivityTest;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * The activity of the running test. start() sets it, and button, menu, fix, command and screen
	 * act on it.
	 */
	sTracksActivity a;

	/**
	 * This is the file the activity reads at startup, so a test can seed values before start() and
	 * check them afterwards.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
	}

	sTracksActivity start() {
		return a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * content() and text() both return the latest dialog's custom view. A test calls whichever
	 * matches the dialog it opened; a wrong cast fails with ClassCastException.
	 */
	static ViewGroup content() {
		return (ViewGroup) shadowOf(dialog()).getView();
	}

	static TextView text() {
		return (TextView) shadowOf(dialog()).getView();
	}

	/**
	 * Clicks a button of the latest dialog, then runs the posted work on the main looper so that
	 * its effects can be checked at once.
	 */
	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	void button(int id) {
		a.buttons[id].performClick();
		idle();
	}

	/**
	 * Opens the Menu with main-screen button 3, then clicks the given list row of the dialog it
	 * shows.
	 */
	void menu(int row) {
		button(3);
		shadowOf(dialog()).clickOnItem(row);
		idle();
	}

	/** A fix as the service broadcasts it. */
	void fix(double lat, double lon) {
		// Accuracy is fixed at 5 and GPS altitude at 600; the barometer test reads that 600 back
		// as the calibration value.
		a.receiver.onReceive(a, new Intent("STRACKS_UPDATE_TRACKPOINT").putExtra("lat", lat).putExtra("lon", lon)
				.putExtra("acc", 5.0).putExtra("gps_alt", 600.0));
	}

	/** The next service command cmd (tasks send from their own threads: wait up to 5 s). */
	Intent command(String cmd) throws InterruptedException {
		// Polls up to 100 times with 50 ms sleeps, about 5 s, and drains every started service
		// intent on each pass. Intents with another cmd are dropped, so a later call cannot find
		// them.
		for (int i = 0; i < 100; i++, Thread.sleep(50), idle())
			for (Intent it; (it = shadowOf(a.getApplication()).getNextStartedService()) != null; )
				if (cmd.equals(it.getStringExtra("cmd"))) return it;
		throw new AssertionError("no command " + cmd);
	}

	/** The next screen of the class (or action) started. */
	Intent screen(String name) throws InterruptedException {
		// Uses the same polling as command, over started activities. An intent matches on its
		// action or on its component class name; unmatched intents are dropped.
		for (int i = 0; i < 100; i++, Thread.sleep(50), idle())
			for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null; )
				if (name.equals(it.getAction()) || it.getComponent() != null && name.equals(it.getComponent().getClassName()))
					return it;
		throw new AssertionError("no screen " + name);
	}

	/** A Geocoder that knows one street (Robolectric's keeps its list per instance). */
	@Implements(Geocoder.class)
	public static class ShadowStreet {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.US);
			// The latitude is formatted into the line to show that the fix's own position was
			// passed in: 47.268 gives (47.268).
			address.setAddressLine(0, String.format(Locale.US, "Maria-Theresien-Str. 1, Innsbruck (%.3f)", lat));
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = ShadowStreet.class)
	public void menuInfoShowsPositionAndAddress() throws Exception {
		start();
		fix(47.268, 11.393);
		menu(0);
		TextView info = text();
		// The address is looked up off the main thread, so the info text is polled until the
		// address has arrived.
		for (int i = 0; i < 100 && !info.getText().toString().contains("Innsbruck"); i++) {
			Thread.sleep(50);
			idle();
		}
		// The first line is the position at six decimals and the second line is the address.
		assertEquals("47.268000 11.393000\nMaria-Theresien-Str. 1, Innsbruck (47.268)", info.getText().toString());
	}

	@Test
	public void menuRowsOpenViewerAndExplorer() throws Exception {
		start();
		String viewer = "com.cyratia.share.activity.FileViewerActivity";
		menu(1);
		Intent log = screen(viewer);
		assertEquals("log", log.getStringExtra("file_name"));
		// The default true makes this pass only if the extra is explicitly false; the file rows
		// below set it to true.
		assertFalse(log.getBooleanExtra("email", true));
		// the viewer's log mode shows the app's own log lines
		FileViewerActivity logCat = Robolectric.buildActivity(FileViewerActivity.class, log).setup().get();
		assertTrue(FileViewerActivityTest.text(logCat), FileViewerActivityTest.text(logCat).contains("sTracks start "));
		menu(2);
		assertEquals(a.appDir.getPath(), screen("com.cyratia.share.activity.FileExplorerActivity").getStringExtra("file_path"));
		String[] files = {"logfile.txt", "error_log.txt", "trace_log.txt"};
		// Rows 5 to 7 map in order onto the three files in logDir, so row 5 gives files[0].
		for (int row = 5; row <= 7; row++) {
			menu(row);
			Intent file = screen(viewer);
			assertEquals(new File(a.logDir, files[row - 5]).getPath(), file.getStringExtra("file_name"));
			assertTrue(file.getBooleanExtra("email", false));
		}
	}

	@Test
	public void menuCrashShowsProgressThenReport() throws Exception {
		start();
		menu(4);
		assertEquals("Program Crash ...", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle());
		String report = screen("com.cyratia.share.activity.CrashReportActivity").getStringExtra("report");
		// The report begins with the app name line and the NullPointerException raised by the
		// crash row, and the trace file must not be empty.
		assertTrue(report, report.startsWith("sTracks \njava.lang.NullPointerException"));
		assertTrue(a.traceFile.length() > 0);
	}

	@Test
	public void menuDebugInfoAndSendSettings() throws Exception {
		start();
		menu(8);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("gps_state = 0\nfixes = 0"));
		menu(9);
		// The settings go to the service as one semicolon-separated string. With nothing set, the
		// user is empty and the other values are their defaults.
		assertEquals("user=;ascent_eps=5.0;point_mindist=5.0;break_limit=10000", command("update_config").getStringExtra("param1"));
	}

	@Test
	public void themeAndStyleAreSavedAndApplied() {
		start();
		// Button 6 opens a dialog whose content holds two RadioGroups. The ids checked here end as
		// theme_index 1 and style_index 2, and the style also becomes the default of
		// dialog.DialogBuilder.
		button(6);
		((RadioGroup) content().getChildAt(0)).check(3001);
		((RadioGroup) content().getChildAt(1)).check(4002);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, prefs().getInt("theme_index", 0));
		assertEquals(2, prefs().getInt("style_index", 0));
		assertEquals(2, dialog.DialogBuilder.defaultStyle);
	}

	@Test
	public void indoorWithEmptySpeedKeepsTheLastOne() throws Exception {
		start();
		// Button 8 opens the indoor dialog. An empty speed field keeps the current speed, so after
		// GPS is disabled the start command still carries 2.78, and gpsState becomes 1.
		button(8);
		((EditText) content().getChildAt(1)).setText("");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("disable", command("gps").getStringExtra("param1"));
		Intent start = command("start");
		assertEquals("indoor", start.getStringExtra("param1"));
		assertEquals("2.78", start.getStringExtra("param2"));
		assertEquals(1, a.gpsState);
	}

	@Test
	public void waypointPhotoAsksTheCamera() {
		start();
		// Button 9 opens the waypoint dialog. Confirming a name starts the camera for a result
		// with request code 9000 and a content uri as the output.
		button(9);
		((EditText) content().getChildAt(0)).setText("Summit");
		press(DialogInterface.BUTTON_POSITIVE);
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(9000, r.requestCode);
		assertEquals("android.media.action.IMAGE_CAPTURE", r.intent.getAction());
		Uri out = r.intent.getParcelableExtra("output");
		// FileProvider caches its roots per process: a later test's folder maps to "root".
		assertEquals("com.cyratia.stracks", out.getAuthority());
		assertTrue(out.getPath().endsWith("files/WayPoints/waypoint.jpg"));
	}

	@Test
	public void tileServerChosenIsSaved() {
		start();
		button(7);
		AlertDialog d = dialog();
		((RadioGroup) content().getChildAt(0)).check(3002);
		content().getChildAt(1).performClick();
		idle();
		assertEquals(sTracksRoot.tileServerHosts[2], prefs().getString("tile_server", null));
		assertFalse(d.isShowing());
	}

	@Test
	public void loginDemoFillIsSavedAndSent() throws Exception {
		start();
		// Button 10 opens the login dialog. Its third child fills both fields; confirming saves
		// the user and sends it first in the config string.
		button(10);
		content().getChildAt(2).performClick();
		assertEquals("demo.user", ((EditText) content().getChildAt(0)).getText().toString());
		assertEquals("YOUR_PASSWORD", ((EditText) content().getChildAt(1)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("demo.user", prefs().getString("user", null));
		assertTrue(command("update_config").getStringExtra("param1").startsWith("user=demo.user;"));
	}

	@Test
	public void exitWithoutSaving() {
		start();
		// A changed value that an exit with saving would store; the neutral button finishes the
		// activity without writing indoor_speed.
		a.indoorSpeed = 7.5f;
		button(14);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing() && a.exitRequested);
		assertFalse(prefs().contains("indoor_speed"));
	}

	@Test
	public void resetAllEmptiesTheSettings() {
		// Seeded before start() so that the activity reads 1 at startup. The reset confirmed
		// through button 12 sets it back to 0 and removes the key.
		prefs().edit().putInt("unit_system", 1).commit();
		start();
		assertEquals(1, a.unitSystem);
		button(12);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, a.unitSystem);
		assertFalse(prefs().contains("unit_system"));
	}

	@Test
	public void batterySaverOpensItsSettings() throws Exception {
		start();
		button(13);
		press(DialogInterface.BUTTON_POSITIVE);
		// screen() throws AssertionError when no activity with this action starts within about 5
		// s, so the call is the whole check.
		screen("android.settings.BATTERY_SAVER_SETTINGS");
	}

	/** A tap on the view, given to the activity as the screen gives it. */
	void tap(View view) {
		// The touch is dispatched 5 px inside the view's top left corner in window coordinates,
		// instead of through performClick.
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0] + 5, xy[1] + 5, 0));
		idle();
	}

	@Test
	public void lockConsumesTouchesUntilUnlocked() {
		start();
		// A down event alone is enough to set touching.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(a.touching);
		((View) a.mainView.getParent()).scrollTo(0, 10000); // the buttons on the screen
		button(11);
		assertTrue(a.displayLocked);
		assertFalse(a.mainView.isEnabled());
		ShadowToast.reset();
		tap(a.buttons[3]); // Menu: no menu, Unlock offered once
		assertEquals("Display locked.", ShadowToast.getTextOfLatestToast());
		assertEquals("Display locked.", shadowOf(dialog()).getTitle());
		// Only the Unlock question has been shown since the lock; no menu dialog was opened.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.displayLocked);
		assertTrue(a.mainView.isEnabled());
		// Set to 0 so the last check shows that a tap after unlocking updates the interaction
		// time.
		a.lastInteraction = 0;
		tap(a.buttons[3]);
		assertEquals("Menu", shadowOf(dialog()).getTitle());
		assertTrue(a.lastInteraction > 0);
	}

	/**
	 * Writes the file that the activity checks at start for an unfinished track, with the given
	 * text as its content.
	 */
	static File pending(String text) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gps");
		dir.mkdirs();
		File gps = new File(dir, "current_track.gps");
		try (FileWriter out = new FileWriter(gps)) {
			out.write(text);
		}
		return gps;
	}

	@Test
	public void pendingTrackKeptOnNoAndDroppedWhenNameless() throws Exception {
		// A pending track with content makes start() ask. The first No asks for confirmation and a
		// second No keeps the file; an empty file is deleted at the next start without a question.
		File gps = pending("2024-05-01-10-00\ngps:enabled\n");
		start();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(a.confirmText, shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(gps.exists());
		pending("");
		start();
		assertFalse(gps.exists());
	}

	@Test
	public void interactionTimeoutCountsDownAndEnds() throws Exception {
		// With the timeout set to 1, moving lastInteraction back by 120000 ms puts the app past
		// the timeout.
		prefs().edit().putInt("interaction_timeout", 1).commit();
		start();
		button(0);
		Intent toast = screen("com.cyratia.share.activity.ToastActivity");
		assertEquals("Timer Start", toast.getStringExtra("title"));
		assertEquals("No GPS position yet.", toast.getStringExtra("text"));
		assertEquals(3000, toast.getIntExtra("duration", 0));
		a.lastInteraction -= 120000;
		waitFor(Duration.ofSeconds(1));
		TextView text = text();
		// The countdown starts at 15 s and reads 12 after 3 s more, so it counts down once a
		// second.
		assertEquals("Finish sTracks in 15 sec.", text.getText().toString());
		waitFor(Duration.ofSeconds(3));
		assertEquals("Finish sTracks in 12 sec.", text.getText().toString());
		// Confirming keeps the app open, and it is still open 20 s later. A second idle spell
		// starts the countdown again; after 17 s, more than its 15 s, the activity finishes and
		// the service gets finish.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(Duration.ofSeconds(20));
		assertFalse(a.isFinishing());
		a.lastInteraction -= 120000;
		waitFor(Duration.ofSeconds(17));
		assertTrue(a.isFinishing());
		command("finish");
	}

	@Test
	public void firstFixWithBarometerOffersHome() throws Exception {
		start();
		// A pressure sensor is set before the first fix. After the checkbox is ticked and the
		// dialog confirmed, the fix's GPS altitude 600 is sent as the barometer calibration and a
		// home location is set.
		a.pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		fix(47.268, 11.393);
		waitFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("It is recommended"));
		((CheckBox) content().getChildAt(0)).setChecked(true);
		assertFalse(a.homeEnabled);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("600.0", command("baro_calibrate").getStringExtra("param1"));
		assertNotNull(a.homeLocation);
	}

	void moveAway() {
		// One fix at the start point, then five fixes 0.002 degrees further north; 0.002 × 111195
		// m is about 222 m, the distance the auto-start toast reports.
		fix(47.268, 11.393);
		waitFor(Duration.ofSeconds(1));
		for (int i = 0; i < 5; i++)
			fix(47.270, 11.393);
		waitFor(Duration.ofSeconds(1));
	}

	@Test
	public void movingWhileStoppedAsksOrStarts() throws Exception {
		start();
		moveAway();
		// Without auto_start the app asks before starting the timer; with it, the second activity
		// starts tracking at once and shows a toast instead.
		assertEquals("Start timer ?", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		command("start");
		assertTrue(a.tracking);
		prefs().edit().putBoolean("auto_start", true).commit();
		start();
		moveAway();
		Intent toast = screen("com.cyratia.share.activity.ToastActivity");
		assertEquals("Movement detected\n(dist = 222 m)\n", toast.getStringExtra("text"));
		assertTrue(a.tracking);
	}
}
