/*
 * Reports that a watched file or directory was created, named by its source.
 */
package com.renrilin.io.filewatcher.events;

public class FileCreatedEvent extends FileEvent {
	private static final long serialVersionUID = 1L;

	public FileCreatedEvent(String filename, Boolean isDirectory) {
		super(filename, isDirectory);
	}
}
