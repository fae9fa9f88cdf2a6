// Stands in for the JNIWrapper library's DefaultLibraryLoader: the loader that finds native libraries on a list of folders.
package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

public class DefaultLibraryLoader {

	private static final DefaultLibraryLoader INSTANCE = new DefaultLibraryLoader();

	private final List<String> paths = new ArrayList<String>();

	public static DefaultLibraryLoader getInstance() {
		return INSTANCE;
	}

	public synchronized void addPath(String path) {
		paths.add(path);
	}
}
