package com.cyratia.stracks;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Track values beside the timer's: loaded course, laps, the log upload's timeout and the replay
 * entry points GpsLoader calls.
 */
public abstract class sTracksBasic extends sTracksTimer {

	boolean[] featureFlags = new boolean[4];
	double loadedDist;
	long loadedTime;
	int loadedCount;
	double startDist;
	long lapMovingTime;
	double lapDist;
	double lapAvg;
	double lapSumHeartRate, lapSumPower, lapSumCadence;
	int lapMinutes;
	int lapKm;
	String newTrackName;
	String header = "";
	int calibrationCount;
	long trackEndTime;
	float logTimeout = 1.0f;
	String startTitle = "Timer Start";
	String startMessage = "No GPS position yet.";
	// replay: track time and maximum cadence
	long totalTime;
	float cadenceMax;

	final void updateLapView () {
		refreshUi ();
	}

	/**
	 * Copies the finished track into the export folder.
	 */
	final void exportTrack (int autoload, File file) {
		log ("export_track: " + autoload + " " + file.getName ());
		exportDir.mkdirs ();
		copyFile (file, new File (exportDir, file.getName ()));
	}

	final boolean copyFile (File from, File to) {
		try {
			Files.copy (from.toPath (), to.toPath (), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log ("copy: " + e.toString ());
			return false;
		}
	}

	final String formatHours (long ms) {
		long m = ms / 60000;
		return formatUs ("%02d:%02d", m / 60, m % 60);
	}

	/**
	 * One fix with its altitudes: GPS, SRTM3 and barometer (-9999 = none), and the service's
	 * distance and speed.
	 */
	final void processLocation (Location location, double gpsAlt, double srtm3Alt, double baroAlt, double gridDist,
			double delta, float dist, float spd, int mode) {
		altitudes [0] = gpsAlt;
		altitudes [1] = srtm3Alt;
		altitudes [2] = baroAlt;
		distNow = dist;
		speed = spd;
		gpsFixCount++;
		previousLocation = location;
		currentLocation = location;
	}

	/**
	 * Replay clock: one tick at the time of a replayed line.
	 */
	final void updateTime (long time) {
		onTick (time);
		totalTime = nowTime - trackBeginTime;
	}

	/**
	 * End of a replay without resume: the statistics stay, the track is closed.
	 */
	final void clearTrack () {
		writer.finish ();
		tracking = false;
		trackActive = false;
	}
}
