package com.cyratia.stracks;

/**
 * Compile skeleton; helper E writes the request.
 */
final class WeatherRequest implements Runnable {

	WeatherRequest (int mode, sTracksLayout owner, String host) {
	}

	@Override
	public final void run () {
	}
}
