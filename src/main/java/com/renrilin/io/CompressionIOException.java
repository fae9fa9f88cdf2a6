package com.renrilin.io;

import java.io.IOException;

/**
 * Compressing or uncompressing failed; the cause says why.
 */
public class CompressionIOException extends IOException {
	private static final long serialVersionUID = 5386318937013522810L;

	public CompressionIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
