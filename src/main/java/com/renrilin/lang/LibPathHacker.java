package com.renrilin.lang;

import java.io.File;
import java.io.IOException;

/**
 * Adds folders to the java.library.path system property. The JVM reads that property once at
 * start (Java 9 and later), so an added folder serves the code that reads the property, such as
 * the native library loaders, not System.loadLibrary.
 */
public class LibPathHacker {

	private static final String LIBRARY_PATH = "java.library.path";

	private LibPathHacker() {
	}

	public static synchronized void addDir(String dir) throws IOException {
		String path = System.getProperty(LIBRARY_PATH, "");
		for (String p : path.split(File.pathSeparator)) {
			if (p.equals(dir)) {
				return;
			}
		}
		System.setProperty(LIBRARY_PATH, path.length() > 0 ? path + File.pathSeparator + dir : dir);
	}
}
