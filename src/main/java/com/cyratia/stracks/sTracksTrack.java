/*
 * Manages a track's life cycle. beginTrack resets every per-track statistic and opens a
 * TrackWriter. startTimer and stopTrack switch tracking on and off, and stopTrack writes any
 * pending break. lapTrack saves lap totals. endTrack finishes the writer, adds a summary line to
 * the resulting file, and can upload logs and export. loadTrack reads a course, and loadGps
 * replays a recorded .gps file with optional altitude calibrations through a GpsLoader while
 * loading is set, which keeps events and view-state changes from being sent.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import client.GpsClient;
import common.DateFormatter;
import dialog.DialogBuilder;
import trackfile.CourseReader;
import trackfile.TrackWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class sTracksTrack extends sTracksBasic {

	/**
	 * Resets the track listener and altitude band 3 before reading the course. The course's
	 * distance, time and count become the start values. With invoke and featureFlags[3] set, it
	 * posts PostRunnable step 2 before the load, then step 3 and action task 10 after it.
	 */
	public final void loadTrack (File trkFile, boolean invoke) {
		this.log ("course_load_trk: file = " + trkFile.getPath());
		final CourseReader courseReader = new CourseListener (this, trkFile);
		altitudeChart.clear(3);
		trackListener.onLoadStart();
		trackListener.onTrackReset();
		trackListener.onLoadEnd();
		compass.setRotation(0);		// clear
		if (invoke && featureFlags [3])
			handler.post(new PostRunnable (this, 2));
		courseReader.load();
		this.loadedDist = courseReader.getDist();
		this.loadedTime = courseReader.getTime();
		this.loadedCount = courseReader.getCount();
		this.startDist = loadedDist;		
		this.startTime = loadedTime;
		if (invoke && featureFlags [3]) {
			handler.post(new PostRunnable (this, 3));
			new ActionTask(10, this).start();
		}
	}

	public final void lapTrack (int mode) {
		lapCount ++;
		if (!this.loading) sendEvent ("lap", null, null);
		writer.lap();
		// save lap data
		this.lapMovingTime = this.movingTime;
		this.lapDist = this.totalDist;
		this.lapAvg = averageSpeed();
		this.updateLapView();
		this.lapSumHeartRate = this.sumHeartRate;
		this.lapSumPower = this.sumPower;
		this.lapSumCadence = this.sumCadence;

		// Mode 1 rounds lap time down to whole lapMinutes, and mode 2 rounds lap distance down to
		// whole lapKm. Example: lapMinutes 5 and 17 min moving give 15 min; lapKm 1 and 3450 m
		// give 3000 m.
		long mintime = this.lapMinutes * 60 * 1000;
		int meters = this.lapKm * 1000;
		if (mode == 1) this.lapMovingTime = (int) (movingTime / mintime) * mintime;
		if (mode == 2) this.lapDist = (int) (totalDist / meters) * meters;
	}

	public final void beginTrack (String custom, boolean invoke) {
		this.log ("track_begin");
		// When resuming, bands 0 to 2 are cleared while band 3 is saved and reloaded if it has
		// points; otherwise every band is cleared.
		if (this.resumeData != null) {
			if (altitudeChart.count (3) > 0) {
				altitudeChart.saveBands();
				altitudeChart.loadBands ();
			}
			altitudeChart.clear (0);
			altitudeChart.clear (1);
			altitudeChart.clear (2);
		} else altitudeChart.clearAll();
		speedChart.clearAll();
		heartRateChart.clearAll();

		Date now = new GregorianCalendar().getTime();
		this.trackBeginTime = now.getTime();
		if (custom == null)
			this.newTrackName = DateFormatter.formatDate ("yyyy-MM-dd", now) + "-" + DateFormatter.formatDate ("HH-mm-ss", now);
		else {
			this.log ("");
			this.log ("loading: name = " + custom);
			newTrackName = custom;
		}
		SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		log ("track_begin_time = " + df.format(trackBeginTime));

		this.trackName = newTrackName;
		// The default name "yyyy-MM-dd-HH-mm-ss" has 19 characters, so it is cut to its first 16.
		if (this.trackName.length() > 16)
			this.trackName = this.trackName.substring(0, 16);
		if (!this.loading)
			this.sendEvent ("begin", newTrackName, null);
		this.log ("track_name = " + trackName);
		this.log ("point_mindist = " + this.minDistance);
		// A null lastLocation makes the next onTick set up the break and timing state again.
		this.lastLocation = null;
		this.lapCount = 0;
		this.lapMovingTime = 0L;
		this.lapDist = 0.0;
		this.lapAvg = 0.0;
		this.lapSumHeartRate = 0.0;
		this.lapSumPower = 0.0;
		this.lapSumCadence = 0.0;
		// The -9999.0 marker makes updateBand treat the next altitude as its first anchor.
		for (int band = 0; band < 3; band++) {
			bandLast [band] = -9999.0;
			bandDist [band] = 0;
			ascents [band] = descents [band] = 0;
		}
		maxVert = minVert = 0.0;
		// altCount 0 lets recordAltitude seed min and max from the first value; heartRateMin 0
		// means unset.
		avgAltitude = minAlt = maxAlt = altCount = 0;
		heartRateMin = heartRateMax = powerMax = 0;
		totalDist = 0.0;
		movingTime = nowTime = lastTime = breakTime = pauseTime = 0;
		pointCount = 0;
		maxSpeed = avgSpeed = sumHeartRate = avgHeartRate = sumPower = avgPower = sumCadence = avgCadence = 0;
		this.trackActive = true;
		trackListener.onTrackBegin ();
		this.updateButtons();
		File trackFile = null;
		// A loaded track with a custom name and no invoke gets a null file for the TrackWriter.
		if (custom == null || invoke)
			trackFile = new File (this.tracksDir, this.trackName + ".trk");
		this.writer = new TrackWriter (trackFile);
		this.writer.open (this.trackName, this.header, null);
		this.calibrationCount = 0;
		if (! this.loading) {
			this.setViewState (1);
			this.compass.setHeaderMode (17);
		}
	}

	/**
	 * Does nothing unless a track is active. stopTrack runs first so a pending break is written
	 * before the writer stops.
	 */
	public final void endTrack (int autoload, String name, String color) {
		if (! this.trackActive) return;
		gpsState = 0;
		this.sendEvent ("gps", "enable", null);
		stopTrack();
		this.writer.stop();
		handler.post(new PostRunnable (this, 1));
		this.breakLocation = null;
		if (!this.loading)
			this.sendEvent ("finish", null, null);
		Date now = new GregorianCalendar().getTime();
		this.trackEndTime = now.getTime();
		this.trackActive = false;

		this.updateButtons();
		this.refreshUi();
		File gpx = this.writer.finish();
		// Without a finished file, the info line, log upload, export and view reset are all
		// skipped.
		if (gpx == null) return;
		this.log ("addInfoLine: " + gpx.getPath());
		CourseReader reader = new CourseReader (gpx);
		String argstring = formatUs ("Calibrations: %d ", this.calibrationCount);
		double dummy = this. averageSpeed();
		// Times are passed in seconds and averages are rounded to whole numbers.
		reader.addInfoLine (name, color, (int) (this.trackBeginTime / 1000), (int) (this.trackEndTime / 1000),
			(int) (this.movingTime / 1000), (int) (this.breakTime / 1000), writer.getCount(), this.lapCount, 
			this.totalDist, dummy, this.maxSpeed, (int) (this.avgHeartRate + 0.5), this.heartRateMax,
			(int) (this.avgPower + 0.5), this.powerMax, (int) (this.avgCadence + 0.5), 
			(int) this.avgAltitude, (int) (this.minAlt + 0.5), 
			(int) (this.maxAlt + 0.5), argstring);
		if (tempFile.exists()) tempFile.delete();
		if (! this.loading) {
			String logName = this.trackName + ".log";
			// Logs are uploaded only for live tracks and only when a login password is set.
			if (!this.loginPassword.equals("")) {
				File[] files = {
					new File (this.logDir, "service_log.txt"),
					new File (this.logDir, "logfile.txt"),
					new File (this.logDir, "tracklist_log.txt")};
				GpsClient client = new LogUploadClient (this, this, this.logTimeout, 0);
				client.setAccount (this.loginName);
				client.setPort (9667);
				client.setServer (this.serverHost);	
				client.setPassword (this.loginPassword);
				client.setMode ("no_check");
				new LogUploadTask(this, client, files, logName).start();
			}
		}
		if (autoload > 0)
			this.exportTrack(autoload, gpx);
		if (!this.loading)
			this.setViewState(0);
	}

	/**
	 * Replays a .gps file. An optional .cal file beside it lists lines of at least three
	 * space-separated fields. The first is the point and the third the altitude delta. Lines starting
	 * with # are skipped, and at most 256 are read.
	 */
	public final void loadGps (File gpsFile, File starter, boolean invoke) {
		// The calibration file has the same path with ".gps" replaced by ".cal".
		String calFileName = gpsFile.getPath().replace(".gps", ".cal");
		File calFile = new File (calFileName);
		this.log ("track_load_gps");
		this.log ("gps_file : " + gpsFile.getPath());
		this.log ("resume = " + invoke);
		int[] points = new int [256];
		float[] alts = new float [256];
		int cals = 0;
		if (calFile.exists()) {
			this.log ("");
			this.log ("cal_file: " + calFile.getName());
			try {
				BufferedReader reader = new BufferedReader(new FileReader (calFile));
				while (cals < 256) {
					String line = reader.readLine();
					if (line == null) break;
					this.log (line);
					if (line.startsWith("#")) continue;
					// Fields may be separated by one or more spaces.
					String[] trip = line.split(" +");
					if (trip.length >= 3) {
						points [cals] = Integer.parseInt(trip[0]);
						alts [cals] = Float.parseFloat(trip[2]);
						cals ++;
					}
				}
				reader.close();
			}
			catch (IOException | NumberFormatException e) {
				log ("exception: " + e.toString());
			}
		}
		
		// Copies the first cals entries into arrays of exact length for the loader.
		int[] refPoints = new int [cals];
		float[] refAlts = new float [cals];
		this.log ("");
		this.log ("CALIBRATIONS: " + cals);
		for (int cal = 0; cal < cals; cal++) {
			refPoints [cal] = points [cal];
			refAlts [cal] = alts [cal];
			this.log (formatUs ("point: %d  altitude: %.1f", points [cal], alts [cal]));
		}
		
		this.log ("");
		String name = null;
		String disabled = "";
		try {
			BufferedReader reader = new BufferedReader(new FileReader (gpsFile));
			// The first line holds the track name, and the second may mark GPS as disabled.
			name = reader.readLine();
			disabled = reader.readLine();
			reader.close();
		}
		catch(IOException e) {
			this.log ("exception: " + e.toString());
		}

		// A GPS-disabled recording is replayed as indoor: gpsState 1 and no barometer.
		if ("gps:disabled".equals (disabled)) {
			this.gpsState = 1;
			this.pressureSensor = null;		// ignore baro
			this.gpsMode = 1;
		}
		else {
			this.gpsMode = 2;
			this.gpsState = 0;
		}

		if (name == null) {
			this.log ("trk_name = null");
			return;
		}

		// begin loading dialog
		loading = true;
		currentLocation = null;
		// The progress bar counts kilobytes of the .gps file.
		int kbytes = (int)(gpsFile.length() / 1024L);
		DialogBuilder dialog = new DialogBuilder(this);
		View dialogView = dialog.inflate(R.layout.dialog_loading);
		TextView nameView = (TextView)dialogView.findViewById(R.id.track_name);
		ProgressBar loadBar = (ProgressBar)dialogView.findViewById(R.id.progress_bar);
		TextView timeView = (TextView)dialogView.findViewById(R.id.loading_time);
		if (invoke)
			dialog.setPositiveListener(resumeText);
		else dialog.setPositiveListener(cancelText);
		nameView.setText(name);
		loadBar.setMax(kbytes);
		loadBar.setProgress(0);
		timeView.setText("00:00 h          0 m");
		dialog.setCancelable(false);
		GpsLoader task = new GpsLoader ((sTracksInit) this, refPoints, refAlts, invoke, starter, name, gpsFile, loadBar, timeView, kbytes, dialog);
		task.start();
	}

	/**
	 * PostRunnable step 0 is posted even when already tracking. A track is begun if none is
	 * active.
	 */
	public final void startTimer () {
		this.handler.post(new PostRunnable (this, 0));
		if (this.tracking) return;
		if (this.trackActive == false)
			beginTrack (null, false);
		if (gpsState == 0)
			this.sendEvent ("start", null, null);
		else this.sendEvent ("start", "indoor", formatUs ("%.2f", this.indoorSpeed / 3.6f));
		this.tracking = true;
		this.updateButtons();
		this.refreshUi();
		if (!this.loading) {
			// Without a fix yet, the user is told to wait instead of hearing the start sound.
			if (gpsState == 0 && this.currentLocation == null)
				this.notifyUser(-3000, this.startTitle, this.startMessage);
			else {
				this.playSound (5);
				this.showMessage (" Timer Start ");
			}
		}
	}

	public final void stopTrack () {
		if (! this.tracking) return;
		this.log ("track_stop");
		if (! this.loading)
			this.sendEvent ("stop", null, null);
		this.log ("current_break: " + formatDuration (this.pauseTime));
		// A pending pause of at least minBreakMs is written as a break before stopping.
		if (this.lastLocation != null && pauseTime >= minBreakMs) {
			this.writer.addBreak(this.nowTime, lastLocation, getAltitude(), this.speed, this.totalDist, this.averageSpeed(), this.heartRate, this.power,
				(int) (this.cadence + 0.5f), (int) (this.temperature + 0.5f));
			this.breakTime += pauseTime;
			this.pauseTime = 0;
		}
		// breakLocation and lastTime are where onTick's 100 m restart check measures from.
		this.breakLocation = this.lastLocation;
		this.lastTime = this.nowTime;			// ready for break distance check
		this.tracking = false;
		this.updateButtons();
		this.playSound (6);
		this.showMessage (" Timer Stop ");
		this.refreshUi();
	}
}
