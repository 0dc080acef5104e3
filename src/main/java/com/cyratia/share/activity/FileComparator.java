/*
 * Orders files with folders before plain files, then by name ignoring case. For example, a folder
 * "b" sorts before a file "A.txt", and two folders compare by name alone.
 */
package com.cyratia.share.activity;

import java.io.File;
import java.util.Comparator;

	public final class FileComparator implements Comparator<File> {
		@Override
		public int compare(File a, File b) {
			return (a == b)
				? 0
				: a.isDirectory() && b.isFile()
				? -1
				: a.isFile() && b.isDirectory()
				? 1
				: a.getName().compareToIgnoreCase(b.getName());
		}
	}
