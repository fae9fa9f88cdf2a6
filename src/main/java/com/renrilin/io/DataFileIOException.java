/*
 * Base IOException for data file failures; the closed and too-large exceptions extend it, with or
 * without a cause.
 */
package com.renrilin.io;

import java.io.IOException;

public class DataFileIOException extends IOException {
	private static final long serialVersionUID = -1986209542003381117L;

	public DataFileIOException(String message) {
		super(message);
	}

	public DataFileIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
