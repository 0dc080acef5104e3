/*
 * GPS client used for log uploads that sends every server message into the owning track's log,
 * prefixed with "sTracksClient: " only when mode is 0.
 */
package com.cyratia.stracks;

import client.GpsClient;

final class LogUploadClient extends GpsClient {

	public final int mode;
	final sTracksBasic owner;

	public LogUploadClient (sTracksTrack client, sTracksTrack activity, float timeoutFactor, int mode) {
		super(activity, timeoutFactor);
		this.mode = mode;
		this.owner = client;
	}

	@Override
	public final void onMessage (String message) {
		switch (this.mode) {
			case 0:
				this.owner.log ("sTracksClient: " + message);
				return;
			default:
				this.owner.log (message);
				return;
		}
    }

}
