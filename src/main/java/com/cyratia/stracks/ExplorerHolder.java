package com.cyratia.stracks;

import java.io.File;

import client.GpsClient;
import task.BackgroundTask;

/**
 * Compile skeleton; helper E writes the log upload.
 */
final class ExplorerHolder extends BackgroundTask {

	ExplorerHolder (sTracksTrack track, GpsClient client, File[] files, String name) {
	}

	@Override
	public final void run () {
	}
}
