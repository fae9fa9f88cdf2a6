package com.renrilin.io;

/**
 * The data file is closed, or its handle is no longer valid.
 */
public class DataFileClosedException extends DataFileIOException {
	private static final long serialVersionUID = 6022470417262981931L;

	public DataFileClosedException(String message) {
		super(message);
	}
}
