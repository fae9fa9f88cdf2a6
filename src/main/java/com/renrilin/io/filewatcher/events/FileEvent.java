package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * A change to a watched file; the source is the file name. isDirectory is null when the driver
 * can't tell.
 */
public abstract class FileEvent extends Event {
	private static final long serialVersionUID = 6183902472150743911L;

	private final Boolean isDirectory;

	protected FileEvent(String filename, Boolean isDirectory) {
		super(filename);
		this.isDirectory = isDirectory;
	}

	public Boolean isDirectory() {
		return isDirectory;
	}

	@Override
	public String toString() {
		return getName() + "[" + getSource() + ", isDirectory=" + isDirectory + "]";
	}
}
