/*
 * Supplies the defaults shared by data files: mapping stays off, the map-size setters ignore their
 * values, the temp and backup paths add a suffix to getPath(), and the contents are read through
 * NIO.
 */
package com.renrilin.io;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

/**
 * Base of the data files. A file that maps no memory keeps the defaults below.
 */
public abstract class ADataFile implements IDataFile {

	protected abstract boolean isOpen();

	public abstract void transferTo(WritableByteChannel target) throws IOException;

	public boolean isMappingEnabled() {
		return false;
	}

	public String getTmpPath() {
		return getPath() + ".tmp";
	}

	public String getBakPath() {
		return getPath() + ".bak";
	}

	public void setDefaultMapSize(int defaultMapSize) {
	}

	public void setMinimumMapSize(long minimumMapSize) {
	}

	public void setMaximumMapSize(int maximumMapSize) {
	}

	/**
	 * Reads the entire file into one array at once.
	 */
	public byte[] getContents() throws IOException {
		return Files.readAllBytes(getPath().toPath());
	}
}
