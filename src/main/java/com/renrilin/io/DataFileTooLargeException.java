package com.renrilin.io;

import java.io.IOException;

/**
 * A write failed because the file can grow no more (out of space, or over the file size limit).
 */
public class DataFileTooLargeException extends DataFileIOException {
	private static final long serialVersionUID = 2731640958210361279L;

	public DataFileTooLargeException(String message, IOException cause) {
		super(message, cause);
	}
}
