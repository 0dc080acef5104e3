/*
 * Runs the per-tick tracking logic for a track. onTick takes the latest fix and first checks the
 * display and interaction timeouts. It then either waits for enough fixes, checks the distance
 * from the stop point while stopped, or accepts a trackpoint while tracking. Accepted points go to
 * the writer, the charts, the summary statistics and updateBand, which keeps ascent and descent
 * per altitude band. Time with too little movement builds up in pauseTime; when movement resumes
 * it becomes break time if it reaches minBreakMs, otherwise moving time.
 */
package com.cyratia.stracks;

import android.location.Location;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialog.DialogBuilder;

import java.text.SimpleDateFormat;

public abstract class sTracksTimer extends sTracksLayout {

	/**
	 * Each band keeps an anchor altitude (bandLast) and the track distance where it was set
	 * (bandDist). Climb or drop is counted only once a long enough segment shows a height change
	 * of at least the band's jump. Example: refDistance 2 gives band 0 a jump of 23. A rise of 25
	 * over 200 gives slope 0.125: it is averaged into bandSmooth, adds 25 to ascents[0], and moves
	 * the anchor.
	 */
	final void updateBand (double dist, int band) {
		double value = this.altitudes [band];
		double jump;
		// Bands 0 to 2 scale their threshold from refDistance. Band 3 counts any change, and any
		// other band needs at least 1.
		if (band == 0)
			jump = this.refDistance * 11.5f;
		else if (band == 1)
			jump = this.refDistance * 5.0f;
		else if (band == 2)
			jump = this.refDistance * 0.9f;
		else if (band == 3)
			jump = 0.0;
		else
			jump = 1.0;
		// -9999.0 is the no-altitude marker, so the band is left untouched.
		if (value == -9999.0)
			return;
		if (bandLast[band] == -9999.0) {	// first
			bandLast[band] = value;
			bandDist[band] = totalDist;
			return;
		}
		double deltaDist = totalDist - bandDist[band];
		// The segment must be at least minDistance long, even when accuracy is better than that.
		if (dist < this.minDistance)
			dist = this.minDistance;
		if (deltaDist < dist)
			return; // wait for big enough segment
		double deltaHeight = value - bandLast[band];
		double slope = deltaHeight / deltaDist;
		// Only gentle slopes feed the smoothed value, which is halved toward each new slope.
		if (Math.abs(slope) < 0.25)
			bandSmooth[band] = (bandSmooth[band] + slope) / 2.0;
		// Smaller changes keep the old anchor, so slow drifts add up until they pass the
		// threshold.
		if (Math.abs(deltaHeight) >= jump) {
			// A change with slope of 0.5 or more is not counted, but the anchor still moves past
			// it.
			if (Math.abs(slope) < 0.5) {
				if (deltaHeight > 0.0)
					ascents[band] += deltaHeight;
				if (deltaHeight < 0.0)
					descents[band] -= deltaHeight;
			}
			bandLast[band] = value;
			bandDist[band] = totalDist;
		}
	}

	/**
	 * Counts a recorded point's altitude into the track's average, lowest and highest; -9999.0
	 * (no altitude) is left out.
	 */
	final void recordAltitude (double alt) {
		if (alt == -9999.0)
			return;
		altCount++;
		// Running mean: with avgAltitude 100 and a second value 110, 100 + 10/2 gives 105.
		avgAltitude += (alt - avgAltitude) / altCount;
		// The first counted value seeds both extremes, whatever the fields held before.
		if (altCount == 1 || alt < minAlt)
			minAlt = alt;
		if (altCount == 1 || alt > maxAlt)
			maxAlt = alt;
	}

	@Override
	final void onTick (long timeMS) {
		if (!this.ready ) return;
		this.nowTime = timeMS;
		if (this.tracking) {
			// A tick earlier than the recorded begin time moves the begin time back to it.
			if (this.nowTime < this.trackBeginTime) {
				this.trackBeginTime = this.nowTime;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				log ("timer_action: set track_begin_time = " + df.format(this.nowTime));
			}
		}

		// Timeouts are checked only for live data with gpsState 0, never while a replay is
		// loading.
		if (! loading && gpsState == 0) {
			long duration = this.nowTime - this.lastInteraction;
			if (this.trackActive && this.displayTimeout > 0)
				if (duration > displayTimeout)
					this.finishTrack("Display Timeout");

			if (this.trackActive || (this.trackName != null && ! this.trackName.equals(""))) {
				// interactionTimeoutMin is in minutes; 5 gives 300000 ms without interaction.
				if (interactionTimeoutMin > 0 && duration > interactionTimeoutMin * 60 * 1000) {
					// Resetting lastInteraction keeps the dialog from reopening on every following
					// tick.
					this.lastInteraction = this.nowTime;
					log ("Interaction Timeout Dialog");
					DialogBuilder dialog = new DialogBuilder (this, "Interaction Timeout");
					int dp = this.dp(10);
					TextView txt = dialog.createTextView();
					txt.setTextSize(19);
					txt.setPadding(dp, dp, dp, dp / 2);
					txt.setText("Finish sTracks in 15 sec.");
					dialog.setContentView(txt);
					// The dialog cannot be cancelled, so it ends only through its Cancel button or
					// when the countdown timer is stopped by the listeners.
					final CountDownTimer timer = new TimerCallback (this, txt);
					dialog.setPositiveButton("Cancel", new CountdownCancelListener (this, timer, 9));
					dialog.setOnDismissListener(new CountdownDismissListener (this, timer, 1));
					dialog.setCancelable(false);
					dialog.show(false);
					timer.start();
				}
			}
		}

		if (this.currentLocation == null) { // no gps
			// While tracking with no fix yet, the whole time since the track began counts as
			// pause.
			if (this.tracking && this.lastLocation == null)
				this.pauseTime = this.nowTime - trackBeginTime;
			refreshUi();
			return;
		}
		
		if (tracking == false && this.trackListener != null)
			this.trackListener.onLocation(currentLocation, true);

		if (this.lastLocation == null) {	// initialize
			this.breakLocation = this.currentLocation;
			this.lastTime = this.nowTime;
			this.speed = 0.0;
			this.distNow = 0.0;
			// Not in a replay: its fixes are old ones, and the loader's thread shows no dialog.
			if (! loading && this.homeLocation == null && pressureSensor != null) {	// offer to remember home
				if (homeEnabled == false)
					showMessage ("No Home Position");
				else {
					DialogBuilder dialog = new DialogBuilder (this, "Home Position");
					if (language.equals("Deutsch"))
						dialog.setMessage ("Es wird empfohlen, eine\nHome-Position f\u00fcr die\nBarometer-Kalibrierung\nfestzulegen.");
					else dialog.setMessage ("It is recommended to define a home position to be used for barometer calibration.");
					CheckBox cb = dialog.createCheckBox();
					cb.setText(this.homeCheckText);
					cb.setChecked(!this.homeEnabled);
					cb.setOnCheckedChangeListener(new CheckedListener (2, this));
					ViewGroup ll = new LinearLayout (this);
					cb.setPadding(dp(10), 0, 0, 0);
					ll.addView(cb);
					this.addMargin(cb, 5);
					this.addPadding(cb, 15);
					dialog.setContentView(ll);
					dialog.setPositiveButton(okText, new DialogActionListener (this, 13));
					dialog.setNegativeButton(cancelText, new DialogActionListener (this, 14));
					dialog.setCancelable(false);
					dialog.show(false);
				}
			}
		}
		
		// lastLocation follows every fix, even before five fixes are reached, so initialisation
		// above runs only once.
		this.lastLocation = this.currentLocation;

		// A replay skips the five-fix warm-up that live GPS needs.
		if (loading || gpsFixCount >= 5) {
			if (this.tracking == false) {
				this.lastTime = this.nowTime;
				this.refreshUi();
				if (this.breakLocation != null) {
					double distance = this.breakLocation.distanceTo(this.lastLocation);
					// Clearing breakLocation makes the offer appear only once per stop. The
					// rounded value shows 100.6 as 101 m.
					if (distance > 100.0) {
						this.breakLocation = null;
						int dist = (int) (distance + 0.5);
						// autoStartDialog starts the timer at once with a notification; otherwise
						// the user confirms through a dialog.
						if (autoStartDialog) { // call timer to start
							String text = this.summaryText + "\n(dist = " + dist + " m)\n";
							this.notifyUser (-6000, distTitle, text);
							this.startTimer ();
						} else {
							this.playSound(2);
							DialogBuilder builder = new DialogBuilder (this, this.distTitle);
							if (this.trackActive)
								builder.setMessage (this.startQuestion + " ?");
							else builder.setMessage (this.stopQuestion + " ?");
							builder.setPositiveButton (okText, new DialogActionListener (this, 11));
							builder.setNegativeButton (cancelText, null);
							builder.setCancelable(false);
							builder.show(false);
						}
					}
				}
				return;
			}
			else {	
				// dt is the time since the previous tracked tick; it later goes to either pause or
				// moving time.
				long dt = this.nowTime - this.lastTime;
				this.lastTime = this.nowTime;
				
				// distance smaller than position accuracy = false distance
				double dist = this.distNow - this.totalDist;
				// The first point is written at the track's begin time, with zero chart values and
				// sums seeded from the current sensor readings.
				if (this.pointCount == 0) {
					this.pointCount++;
					writer.addTrackpoint (this.trackBeginTime, this.lastLocation, this.getAltitude(), this.speed, totalDist, this.averageSpeed(), this.heartRate,
						this.power, (int)(this.cadence +.5f), (int)(this.temperature + .5f));
					recordAltitude (this.getAltitude());
					if (this.trackListener != null)
						this.trackListener.onTrackpoint(this.lastLocation);
					for (int band = 0; band <= 2; band++)
						if (this.altitudes [band] != -9999.0 && altitudes [band] > 0.0)
							altitudeChart.record (0.0, altitudes [band], band);
					this.speedChart.record (0.0, 0.0, 0);
					this.speedChart.record (0.0, 0.0, 1);
					this.sumHeartRate = this.heartRate;
					this.sumPower = this.power;
					this.sumCadence = this.cadence;
					this.lastElevation = this.getAltitude();
				}
				// The move since the last accepted point must exceed the larger of accuracy and
				// minDistance: accuracy 8 and minDistance 10 give 10. Anything shorter adds dt
				// to the pause.
				if (dist < (this.currentLocation.getAccuracy() < this.minDistance ? this.minDistance : this.currentLocation.getAccuracy()))
					this.pauseTime += dt;
				else {
					// The pause that just ended is a break only if it reached minBreakMs.
					if (this.pauseTime >= this.minBreakMs) {
						this.log ("timer_action: break = " + formatDuration(this.pauseTime));
						this.writer.addBreak (this.nowTime, this.lastLocation, getAltitude(), speed, totalDist, averageSpeed(), heartRate, 
								power, (int) (cadence + 0.5f), (int) (temperature + 0.5f));
						// A break of 120 s or more also tells the user and the listener, and drops
						// the average speed line to zero.
						if (this.pauseTime >= 120 * 1000) {
							String text = this.longBreakText + formatUs (": %d sec", this.pauseTime / 1000L);
							this.showMessage (text);
							if (this.trackListener != null)
								this.trackListener.onStop(this.lastLocation);
							this.speedChart.record (totalDist / 1000.0, 0.0 ,1);
						}
						this.breakTime += this.pauseTime;
						this.pauseTime = 0L;
					} else {	// no break
						// A pause too short for a break is counted as moving time.
						this.movingTime += this.pauseTime;
						this.pauseTime = 0L;
						// notify for every km
						if (dist > 1000.0) {
							String title = formatUs ("Trackpoint %d", pointCount);
							String text = this.distanceText + formatUs ("  %.1f km", dist / 1000.0);
							log (title);
							log (text);
							if (! this.loading)
								this.notifyUser (-5000, title, text);
						}
						pointCount++;
						
						this.writer.addTrackpoint (this.nowTime, this.lastLocation, getAltitude(), this.speed, totalDist, averageSpeed(), heartRate, power, (int) (cadence + 0.5f), (int) (temperature + 0.5f));						
						recordAltitude (getAltitude());
						if (this.trackListener != null)
							this.trackListener.onTrackpoint(this.lastLocation);
						double km = totalDist / 1000.0;
						for (int band = 0; band <= 2; band++)
							if (this.altitudes [band] != -9999.0 && altitudes [band] > 0.0)
								altitudeChart.recordAvg (km, altitudes [band], band);
						this.speedChart.record (km, this.speed * 3.6f, 0);
						// Within the first 200 m the average line shows the current speed, since
						// the average is not yet stable.
						if (this.totalDist < 200.0)
							this.speedChart.record (km, this.speed * 3.6f, 1);
						else this.speedChart.record (km, this.avgSpeed * 3.6f, 1);
						if (this.heartRate > 0) {
							this.sumHeartRate += this.heartRate;
							// The average divides by pointCount, which includes the first point
							// whose reading seeded the sum.
							this.avgHeartRate = this.sumHeartRate / this.pointCount;
							this.heartRateChart.record (km, this.heartRate, 0);
							this.heartRateChart.record (km, this.avgHeartRate, 1);
						}
						if (this.power > 0) {
							this.sumPower += this.power;
							this.avgPower = this.sumPower / this.pointCount;
							this.powerChart.record (km, this.power, 0);
							this.powerChart.record (km, this.avgPower, 1);
						}
						if (this.cadence > 0) {
							this.sumCadence += this.cadence;
							this.avgCadence = this.sumCadence / this.pointCount;
						}
					}
					// The tick's own dt is added to moving time only when the point was accepted.
					this.movingTime = this.movingTime + dt;
					this.totalDist = this.distNow;
					this.avgSpeed = 0.0;
					// totalDist is in metres and movingTime in ms: 5000 m over 1000000 ms gives 5
					// m/s. Values are multiplied by 3.6 for km/h in the charts.
					if (this.movingTime > 1000)
						avgSpeed = 1000.0 * this.totalDist / this.movingTime;
					else avgSpeed = this.speed;
					if (this.speed > maxSpeed)
						maxSpeed = this.speed;

					if (this.power > powerMax)
						powerMax = power;
					if(this.heartRate > heartRateMax)
						heartRateMax = this.heartRate;
					// A heartRateMin of 0 means unset, so the first value is taken.
					if(this.heartRate < heartRateMin || heartRateMin == 0)
						heartRateMin = this.heartRate;

					// Bands 0 and 1 are always updated; band 2 only with a pressure sensor.
					this.updateBand (this.currentLocation.getAccuracy(), 0);
					this.updateBand (this.currentLocation.getAccuracy(), 1);
					if (this.pressureSensor != null)
						this.updateBand (this.currentLocation.getAccuracy(), 2);
					// Vertical speed extremes are skipped over the first 30 m.
					if (totalDist > 30.0) {
						if (verticalSpeed() > maxVert)
							maxVert = verticalSpeed();
						if (verticalSpeed() < minVert)
							minVert = verticalSpeed();
					}
					double km = totalDist / 1000.0;
					for (int band = 0; band <= 2; band++)
						if (this.altitudes [band] != -9999.0 && altitudes [band] > 0.0)
							altitudeChart.record (km, altitudes [band], band);
				}
			}
		}
		else { // not enough fixes
			refreshUi();
			return;
		}
		refreshUi();
	}

}
