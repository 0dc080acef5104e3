package com.cyratia.stracks;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.cyratia.share.activity.ToastActivity;
import com.cyratia.share.chart.LineChartView;

import trackfile.TrackWriter;

/**
 * View helpers and the track state the timer works on.
 */
public abstract class sTracksLayout extends sTracksConfig {

	boolean ready;
	long nowTime;
	boolean tracking;
	long trackBeginTime;
	boolean loading;
	long lastInteraction;
	boolean trackActive;
	long displayTimeout;
	int interactionTimeoutMin;
	long pauseTime;
	// The track view: track, course and position, also the map of the header (compass).
	TrackView trackListener;
	TrackView compass;
	Location breakLocation;
	long lastTime;
	double distNow;
	boolean homeEnabled = true;
	String homeCheckText = "Don't ask again";
	boolean autoStartDialog;
	String distTitle = "Movement detected";
	// The question while a track is active, and before any track.
	String startQuestion = "Continue timer";
	String stopQuestion = "Start timer";
	int pointCount;
	TrackWriter writer;
	// Sums of the sensor values (heart rate, power, cadence) and the cadence average
	double sumHeartRate, sumPower, sumCadence, avgCadence;
	double lastElevation;
	long minBreakMs = 10000L;
	long breakTime;
	String longBreakText = "Break";
	int powerMax, heartRateMax, heartRateMin;
	double maxVert, minVert;
	// altitude of the recorded points: average, lowest, highest, and how many had one
	double avgAltitude, minAlt, maxAlt;
	int altCount;
	float refDistance = 5.0f;
	double[] bandLast = {-9999.0, -9999.0, -9999.0};
	double[] bandDist = new double[3];
	double[] bandSmooth = new double[3];
	double totalDist;

	abstract void onTick (long timeMS);

	abstract void refreshUi ();

	abstract void endTrack (int autoload, String name, String color);

	final void finishTrack (String reason) {
		log ("finish_track: " + reason);
		endTrack (0, trackName, "");
	}

	final int dp (int dp) {
		return (int) (dp * getResources ().getDisplayMetrics ().density + 0.5f);
	}

	final void addMargin (View view, int dp) {
		// The parent's own parameters: a view in a LinearLayout needs LinearLayout's.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams ();
		params.setMargins (dp (dp), dp (dp), dp (dp), dp (dp));
		view.setLayoutParams (params);
	}

	final void addPadding (View view, int dp) {
		view.setPadding (view.getPaddingLeft () + dp (dp), view.getPaddingTop (), view.getPaddingRight (), view.getPaddingBottom ());
	}

	/**
	 * A popup with title and text for ms milliseconds (the sign is ignored).
	 */
	final void notifyUser (int ms, String title, String text) {
		log ("notify: " + title + " " + text);
		Intent intent = new Intent (this, ToastActivity.class);
		intent.putExtra ("title", title);
		intent.putExtra ("text", text);
		intent.putExtra ("duration", Math.abs (ms));
		startActivity (intent);
	}

	@Override
	final void playSound (int sound) {
		sendEvent ("sound", eventSounds [sound], null);
	}

	final String formatDuration (long ms) {
		long s = ms / 1000;
		return formatUs ("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	final double averageSpeed () {
		return avgSpeed;
	}

	final double verticalSpeed () {
		return verticalSpeed;
	}

	@Override
	final void updateDisplay () {
		refreshUi ();
	}
}
