/*
 * Draws the recorded track in red, the loaded course in blue and the current position as a black
 * dot, all fitted into the view at one shared scale, with an optional overlay text at the top.
 * Every method that changes the lists or the position is synchronized on the view, and so is
 * onDraw, so points can arrive on another thread while a frame reads them. Changes ask for a
 * redraw through postInvalidate, which any thread may call.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import java.util.ArrayList;

/**
 * The track view: the recorded track (red, a gap after each long break), the loaded course
 * (blue) and the current position, fitted into the view. Fed from any thread.
 */
final class TrackView extends View {

	/**
	 * Recorded points in order. onStop appends null as a break marker, so anything that reads this
	 * list must allow null entries.
	 */
	final ArrayList<Location> track = new ArrayList<> ();
	final ArrayList<Location> course = new ArrayList<> ();
	Location position;
	boolean attributionVisible;
	String overlay, attribution;
	final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);

	TrackView (Context context) {
		super (context);
		paint.setStrokeWidth (4);
	}

	synchronized void onLocation (Location location, boolean moved) {
		position = location;
		postInvalidate ();
	}

	synchronized void onTrackpoint (Location location) {
		track.add (location);
		position = location;
		postInvalidate ();
	}

	/**
	 * No redraw is requested here because the marker draws nothing on its own. It only keeps
	 * drawLine from joining the points on either side of it.
	 */
	synchronized void onStop (Location location) {
		track.add (null);
	}

	void onLoadStart () {
	}

	synchronized void onTrackReset () {
		course.clear ();
		postInvalidate ();
	}

	void onLoadEnd () {
		postInvalidate ();
	}

	synchronized void onTrackBegin () {
		track.clear ();
		postInvalidate ();
	}

	synchronized void reset () {
		track.clear ();
		position = null;
		postInvalidate ();
	}

	synchronized void addLocation (Location location) {
		course.add (location);
		postInvalidate ();
	}

	void setHeaderMode (int mode) {
	}

	void setAttributionVisible (boolean visible) {
		attributionVisible = visible;
	}

	/** The rain overlay's text, drawn at the top with its source while attributions are visible. */
	void setOverlay (String text, String source) {
		overlay = text;
		attribution = source;
		postInvalidate ();
	}

	@Override
	protected synchronized void onDraw (Canvas canvas) {
		paint.setColor (Color.BLUE);
		paint.setTextSize (24);
		if (overlay != null) canvas.drawText (attributionVisible ? overlay + "  (" + attribution + ")" : overlay, 10, 30, paint);
		// The bounds start inverted so that the first location sets them. If every entry is null
		// they stay inverted, and the frame ends after the overlay text.
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		ArrayList<Location> all = new ArrayList<> (track);
		all.addAll (course);
		all.add (position);
		for (Location l : all) {
			if (l == null) continue;
			minLat = Math.min (minLat, l.getLatitude ());
			maxLat = Math.max (maxLat, l.getLatitude ());
			minLon = Math.min (minLon, l.getLongitude ());
			maxLon = Math.max (maxLon, l.getLongitude ());
		}
		if (minLat > maxLat) return;
		// One scale serves both axes, with a 10 px margin on each side, and the 1e-5 floor avoids
		// a division by zero for a single point. Example: 500 px wide and 0.01 degrees of
		// longitude gives 480 / 0.01 = 48000 px per degree.
		double scale = Math.min ((getWidth () - 20) / Math.max (maxLon - minLon, 1e-5), (getHeight () - 20) / Math.max (maxLat - minLat, 1e-5));
		paint.setColor (Color.BLUE);
		drawLine (canvas, course, minLat, minLon, scale);
		paint.setColor (Color.RED);
		drawLine (canvas, track, minLat, minLon, scale);
		if (position != null) {
			paint.setColor (Color.BLACK);
			canvas.drawCircle (x (position, minLon, scale), y (position, minLat, scale), 8, paint);
		}
	}

	final void drawLine (Canvas canvas, ArrayList<Location> line, double minLat, double minLon, double scale) {
		Location last = null;
		for (Location l : line) {
			if (last != null && l != null)
				canvas.drawLine (x (last, minLon, scale), y (last, minLat, scale), x (l, minLon, scale), y (l, minLat, scale), paint);
			last = l;
		}
	}

	final float x (Location l, double minLon, double scale) {
		return (float) (10 + (l.getLongitude () - minLon) * scale);
	}

	final float y (Location l, double minLat, double scale) {
		// Latitude grows upward while screen y grows downward, so y is measured up from the bottom
		// margin.
		return (float) (getHeight () - 10 - (l.getLatitude () - minLat) * scale);
	}
}
