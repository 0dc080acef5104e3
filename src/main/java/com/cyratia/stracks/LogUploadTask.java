package com.cyratia.stracks;

import client.GpsClient;
import task.BackgroundTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the files, one after the other under a "# <file name>" line each, as one file named
 * name through the client. Missing files are left out.
 */
final class LogUploadTask extends BackgroundTask {

	final sTracksTrack track;
	final GpsClient client;
	final File[] files;
	final String name;

	LogUploadTask (sTracksTrack track, GpsClient client, File[] files, String name) {
		this.track = track;
		this.client = client;
		this.files = files;
		this.name = name;
	}

	@Override
	public final void run () {
		ByteArrayOutputStream data = new ByteArrayOutputStream ();
		byte[] buffer = new byte[8192];
		for (File file : this.files) {
			if (! file.exists()) continue;
			try (InputStream in = new FileInputStream (file)) {
				data.write (("# " + file.getName() + "\n").getBytes ("UTF-8"));
				for (int n; (n = in.read (buffer)) > 0; ) data.write (buffer, 0, n);
			} catch (IOException e) {
				this.track.log ("log upload: " + e);
			}
		}
		this.client.send (this.name, data.toByteArray ());
	}

}
