package com.cyratia.stracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

/**
 * Hands the service's broadcasts to the activity's fields: a trackpoint (fix, altitudes,
 * distance, speed, sensors), the provider state and device messages.
 */
final class UpdateReceiver extends BroadcastReceiver {

	final sTracksActivity activity;

	@Override
	public final void onReceive (Context context, Intent intent) {
		String action = intent.getAction ();
		if ("STRACKS_UPDATE_TRACKPOINT".equals (action)) {
			if (activity.loading) return;
			Location location = new Location ("gps");
			location.setTime ((long) number (intent, "time", 0));
			location.setLongitude (number (intent, "lon", 0));
			location.setLatitude (number (intent, "lat", 0));
			location.setAltitude (number (intent, "alt", 0));
			location.setAccuracy ((float) number (intent, "acc", 0));
			location.setSpeed ((float) number (intent, "spd", 0));
			// Before any fix the service sends a placeholder without accuracy (0,0): no fix for the screen.
			if (location.getAccuracy () > 0)
				activity.processLocation (location, number (intent, "gps_alt", -9999.0), number (intent, "srtm3_alt", -9999.0),
						number (intent, "baro_alt", -9999.0), number (intent, "srtm3_dist", -9999.0), number (intent, "home_dist", -9999.0),
						(float) number (intent, "dst", 0), (float) number (intent, "spd", 0), 0);
			activity.heartRate = (int) number (intent, "hrt", 0);
			activity.power = (int) number (intent, "pwr", 0);
			activity.cadence = (float) number (intent, "cad", 0);
			if (intent.hasExtra ("temp")) activity.temperature = (float) number (intent, "temp", 0);
		} else if ("STRACKS_UPDATE_PROVIDER".equals (action)) {
			activity.providerState = intent.getStringExtra ("state");
		} else {
			activity.deviceName = intent.getStringExtra ("name") + ": " + intent.getStringExtra ("msg");
		}
		activity.refreshUi ();
	}

	/**
	 * An extra of any number type, or the default.
	 */
	static double number (Intent intent, String key, double value) {
		Bundle extras = intent.getExtras ();
		Object o = extras == null ? null : extras.get (key);
		return o instanceof Number ? ((Number) o).doubleValue () : value;
	}

	UpdateReceiver (sTracksActivity activity) {
		this.activity = activity;
	}
}
