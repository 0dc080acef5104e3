/*
 * Reads the stored settings into fields, applies the dialog style and builds the settings dialogs.
 * loadSettings fills every field before it calls applySettings, so the style applied is the stored
 * one. Each dialog is a vertical LinearLayout of radio groups, check boxes or text fields, and its
 * buttons pass those views, with an action number, to a listener object. saveSettings writes part
 * of these fields back to the same preferences file.
 */
package com.cyratia.stracks;

import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyratia.share.chart.LineChartView;

import dialog.DialogBuilder;

/**
 * Settings: theme, units, map server and indoor speed, their dialogs and their storage in the
 * preferences the service reads too.
 */
public abstract class sTracksConfig extends sTracksDialog {

	int themeIndex;
	int styleIndex;
	// 0 metric, else imperial
	int unitSystem;
	boolean unitFlag;
	LineChartView sensorChart;
	// A dialog to refresh after the map server changed.
	ActiveDialog activeDialog;

	@Override
	final void loadSettings () {
		SharedPreferences prefs = prefs ();
		themeIndex = prefs.getInt ("theme_index", 0);
		styleIndex = prefs.getInt ("style_index", 0);
		unitSystem = prefs.getInt ("unit_system", 0);
		unitFlag = prefs.getBoolean ("unit_flag", false);
		// A missing key falls back to the first entry of tileServerHosts; the server host below
		// does the same with serverHosts.
		tileServerHost = prefs.getString ("tile_server", tileServerHosts [0]);
		indoorSpeed = prefs.getFloat ("indoor_speed", 10.0f);
		minDistance = prefs.getFloat ("point_mindist", defaultMinDistance);
		loginName = prefs.getString ("user", "");
		serverHost = prefs.getString ("server_host", serverHosts [0]);
		// Minutes without a touch before the countdown to the end (0 = never); start without asking.
		((sTracksLayout) this).interactionTimeoutMin = prefs.getInt ("interaction_timeout", 0);
		((sTracksLayout) this).autoStartDialog = prefs.getBoolean ("auto_start", false);
		// Runs last, so that styleIndex already holds the stored value.
		applySettings ();
	}

	/**
	 * Stores the settings; all = at once (a setting changed), else in the background (exit).
	 */
	@Override
	final void saveSettings (boolean all) {
		SharedPreferences.Editor editor = prefs ().edit ();
		editor.putInt ("theme_index", themeIndex);
		editor.putInt ("style_index", styleIndex);
		editor.putInt ("unit_system", unitSystem);
		editor.putBoolean ("unit_flag", unitFlag);
		editor.putString ("tile_server", tileServerHost);
		editor.putFloat ("indoor_speed", indoorSpeed);
		editor.putString ("user", loginName);
		if (all) editor.commit ();
		else editor.apply ();
	}

	@Override
	final void saveSettings () {
		// The call without an argument always commits synchronously.
		saveSettings (true);
	}

	final void applySettings () {
		// The static default makes every DialogBuilder built without a style use the stored one;
		// for example, styleIndex 2 gives THEME_DEVICE_DEFAULT_LIGHT and 1 gives the dark theme.
		DialogBuilder.defaultStyle = styleIndex;
		dialogStyle = styleIndex;
		// Runs the listener's action 5 at once, with no dialog and null views, instead of waiting
		// for a click.
		new DialogClickListener (this, null, null, 5).onClick (null, 0);
		updateStatus ();
	}

	/**
	 * Button i gets id firstId + i, so the checked index maps straight to an id: names {"Metric",
	 * "Imperial"}, firstId 2000 and checked 1 check the button with id 2001.
	 */
	final RadioGroup radioGroup (String[] names, int firstId, int checked) {
		RadioGroup group = new RadioGroup (this);
		for (int i = 0; i < names.length; i++) {
			RadioButton button = new RadioButton (this);
			button.setId (firstId + i);
			button.setText (names [i]);
			group.addView (button);
		}
		group.check (firstId + checked);
		return group;
	}

	/**
	 * The settings dialogs: 2000 units, 3000 theme and style, 3001 map server, 5009 waypoint photo,
	 * 5010 login, 5012 reset all, 5013 battery saver, 4000 GPS delay (indoor speed).
	 */
	@Override
	final void openDialog (int id, Object arg) {
		// dialogStyle, set by applySettings, picks the light or dark theme.
		DialogBuilder builder = new DialogBuilder (this, dialogStyle);
		LinearLayout layout = new LinearLayout (this);
		layout.setOrientation (LinearLayout.VERTICAL);
		builder.setView (layout);
		if (id == 2000) {
			builder.setTitle ("Units");
			// unitSystem 0 checks Metric and 1 checks Imperial.
			RadioGroup units = radioGroup (new String[] {"Metric", "Imperial"}, 2000, unitSystem);
			CheckBox flag = new CheckBox (this);
			flag.setText ("Pace");
			flag.setChecked (unitFlag);
			layout.addView (units);
			layout.addView (flag);
			// Cancel has no listener, so the units change only through this one, action 1.
			builder.setPositiveButton (okText, new DialogClickListener (this, units, flag, 1));
		} else if (id == 3000) {
			builder.setTitle ("Theme");
			RadioGroup themes = radioGroup (new String[] {"Light", "Dark"}, 3000, themeIndex);
			// Five styles, index 0 to 4; styles 2 and 4 give light dialogs.
			RadioGroup styles = radioGroup (new String[] {"Style 0", "Style 1", "Style 2", "Style 3", "Style 4"}, 4000, styleIndex);
			layout.addView (themes);
			layout.addView (styles);
			builder.setPositiveButton (okText, new DialogClickListener (this, themes, styles, 0));
		} else if (id == 3001) {
			builder.setTitle ("Map Server");
			// indexOf gives -1 for a stored host that is not in the list, and the group then
			// checks the first host.
			int index = java.util.Arrays.asList (tileServerHosts).indexOf (tileServerHost);
			RadioGroup hosts = radioGroup (tileServerHosts, 3000, index < 0 ? 0 : index);
			Button ok = new Button (this);
			ok.setText (okText);
			// This dialog uses its own OK button in the layout, not a positive button; the
			// listener also gets the builder.
			ok.setOnClickListener (new ConfigClickListener (this, hosts, builder, 1));
			layout.addView (hosts);
			layout.addView (ok);
		} else if (id == 5009) {
			builder.setTitle ("Waypoint");
			EditText name = new EditText (this);
			name.setHint ("Name");
			layout.addView (name);
			// The button is labelled Photo, and the listener gets the name field and the builder
			// under action 4.
			builder.setPositiveButton ("Photo", new DialogClickListener (this, name, builder, 4));
		} else if (id == 5010) {
			builder.setTitle ("Login");
			final EditText user = new EditText (this);
			user.setText (loginName);
			final EditText password = new EditText (this);
			password.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			Button demo = new Button (this);
			demo.setText ("Demo");
			demo.setOnClickListener (new ConfigClickListener (this, user, password, 0));
			layout.addView (user);
			layout.addView (password);
			layout.addView (demo);
			// The name is trimmed and the password is not. The password stays only in
			// loginPassword, because saveSettings writes the user but not the password. The commit
			// finishes before ActionTask 6 starts.
			builder.setPositiveButton (okText, (d, which) -> {
				loginName = user.getText ().toString ().trim ();
				loginPassword = password.getText ().toString ();
				saveSettings (true);
				new ActionTask (6, this).start ();
			});
		} else if (id == 5012) {
			builder.setTitle ("Reset all settings?");
			builder.setPositiveButton (yesText, new DialogActionListener (this, 9));
		} else if (id == 5013) {
			builder.setTitle ("Battery Saver");
			builder.setMessage ("A battery saver can stop the recording in the background.");
			builder.setPositiveButton ("Settings", new DialogActionListener (this, 15));
		} else {
			// Every id not matched above, 4000 among them, opens this dialog.
			builder.setTitle ("GPS Delay");
			RadioGroup mode = new RadioGroup (this);
			RadioButton off = new RadioButton (this);
			off.setId (1);
			off.setText ("0 km/h");
			RadioButton value = new RadioButton (this);
			value.setId (2);
			value.setText ("km/h:");
			mode.addView (off);
			mode.addView (value);
			// The km/h option always starts checked; the field shows indoorSpeed with one decimal,
			// for example 10.0.
			mode.check (2);
			EditText speed = new EditText (this);
			speed.setText (formatUs ("%.1f", indoorSpeed));
			layout.addView (mode);
			layout.addView (speed);
			builder.setPositiveButton (okText, new DialogClickListener (this, mode, speed, 3));
		}
		builder.setNegativeButton (cancelText, null);
		// true lets a touch outside the dialog cancel it.
		builder.show (true);
	}
}
