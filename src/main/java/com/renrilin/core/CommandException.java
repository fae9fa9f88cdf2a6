package com.renrilin.core;

import com.renrilin.logging.Logger;

/**
 * A command could not be carried out. The message may hold {} placeholders that the arguments
 * fill, as in log messages.
 */
public class CommandException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum Error {
		SYSTEM
	}

	private final Error error;

	public CommandException(String message, Object... args) {
		this(Error.SYSTEM, message, args);
	}

	public CommandException(Error error, String message, Object... args) {
		super(Logger.processObjects(message, args).toString());
		this.error = error;
	}

	public Error getError() {
		return error;
	}
}
