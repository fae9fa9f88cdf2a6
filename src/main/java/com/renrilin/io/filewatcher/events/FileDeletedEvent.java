/*
 * Reports that a watched file or directory was deleted; isDirectory may be null.
 */
package com.renrilin.io.filewatcher.events;

public class FileDeletedEvent extends FileEvent {
	private static final long serialVersionUID = 1L;

	public FileDeletedEvent(String filename, Boolean isDirectory) {
		super(filename, isDirectory);
	}
}
