/*
 * Reverse-geocodes one coordinate off the UI thread. run asks the platform Geocoder for at most
 * one address and, when one comes back, posts an AddressRunnable carrying it to the dialog's
 * handler, so the result is handled on that handler's thread. Any lookup failure is only printed.
 */
package com.cyratia.stracks;

import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import task.BackgroundTask;

import java.util.List;

final class AddressLookup extends BackgroundTask {

	final sTracksDialog dialog;
	final double latitude, longitude;
	final TextView view;

	@Override
	public final void run () {
		Geocoder coder = new Geocoder (this.dialog.context);
		try {
			List<Address> list = coder.getFromLocation (this.latitude, this.longitude, 1);
			if (list.size() > 0) {
				final Address result = list.get(0);
				this.dialog.handler.post(new AddressRunnable (this, result, 3));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AddressLookup (sTracksDialog dialog, double lat, double lon, TextView view) {
		this.dialog = dialog;
		this.latitude = lat;
		this.longitude = lon;
		this.view = view;
	}
}
