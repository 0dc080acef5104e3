package com.cyratia.stracks;

import java.io.File;

/**
 * The .gps file of a track that can be resumed.
 */
final class ResumeData {

	final File file;

	ResumeData (File file) {
		this.file = file;
	}

	final File getFile () {
		return file;
	}
}
