/*
 * Reports an OutOfMemoryError met during backup work, holding the error and a separate message
 * beside the source. getMessage returns that message, not the error's own text.
 */
package com.renrilin.backup.event;

public class OutOfMemoryEvent extends ABackupEvent {

	private static final long serialVersionUID = -8010633915306447741L;

	private final OutOfMemoryError outOfMemoryError;

	private final String message;

	public OutOfMemoryEvent(Object source, OutOfMemoryError outOfMemoryError, String message) {
		super(source);
		this.outOfMemoryError = outOfMemoryError;
		this.message = message;
	}

	public OutOfMemoryError getOutOfMemoryError() {
		return this.outOfMemoryError;
	}

	public String getMessage() {
		return this.message;
	}

}
