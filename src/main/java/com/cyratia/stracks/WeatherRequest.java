package com.cyratia.stracks;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Asks the weather host, through the app's own tile server (tileServerHost; "xs:" is http), for
 * the rain at the map's position: GET <server>/weather/<host>?lat=..&lon=.. answers one line
 * "<mm/h> <radar frame time, epoch s>". Mode 1 (UI thread) starts the request on a thread (mode 2),
 * which hands the answer back to the UI thread (mode 3): the map shows it with the host as
 * attribution. Without a position nothing is asked.
 */
final class WeatherRequest implements Runnable {

	int mode;
	final sTracksLayout owner;
	final String host;
	String url;
	String answer;

	WeatherRequest (int mode, sTracksLayout owner, String host) {
		this.mode = mode;
		this.owner = owner;
		this.host = host;
	}

	@Override
	public final void run () {
		switch (this.mode) {
			case 1:
				Location position = owner.compass.position;
				if (position == null) return;
				String server = owner.tileServerHost;
				if (server.startsWith ("xs:")) server = "http://" + server.substring (3);
				this.url = owner.formatUs ("%s/weather/%s?lat=%.4f&lon=%.4f", server, this.host,
					position.getLatitude (), position.getLongitude ());
				this.mode = 2;
				new Thread (this).start ();
				return;
			case 2:
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL (this.url).openConnection ();
					connection.setConnectTimeout (10000);
					connection.setReadTimeout (10000);
					try {
						String[] t = new BufferedReader (new InputStreamReader (connection.getInputStream (), "US-ASCII")).readLine ().split (" ");
						this.answer = owner.formatUs ("Rain %.1f mm/h %tR", Float.parseFloat (t[0]),
							new Date (Long.parseLong (t[1]) * 1000));
					} finally {
						connection.disconnect ();
					}
				} catch (IOException | RuntimeException e) {
					owner.log ("weather: " + e);
					return;
				}
				this.mode = 3;
				owner.handler.post (this);
				return;
			default:
				owner.compass.setOverlay (this.answer, this.host);
		}
	}

}
