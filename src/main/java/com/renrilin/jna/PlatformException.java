package com.renrilin.jna;

/**
 * The one exception type the platform wrappers throw for a failed native call.
 */
public class PlatformException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlatformException(String message) {
		super(message);
	}

	public PlatformException(String message, Throwable cause) {
		super(message, cause);
	}
}
