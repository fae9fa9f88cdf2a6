/*
 * Reports that a watched file or directory was modified, named by its source.
 */
package com.renrilin.io.filewatcher.events;

public class FileModifiedEvent extends FileEvent {
	private static final long serialVersionUID = 1L;

	public FileModifiedEvent(String filename, Boolean isDirectory) {
		super(filename, isDirectory);
	}
}
