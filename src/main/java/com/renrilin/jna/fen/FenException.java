package com.renrilin.jna.fen;

/**
 * A failed call on a file events notification (FEN) port.
 */
public class FenException extends Exception {

	private static final long serialVersionUID = 1L;

	public FenException(String message) {
		super(message);
	}

	public FenException(String message, Throwable cause) {
		super(message, cause);
	}
}
