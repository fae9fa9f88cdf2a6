package com.renrilin.jna.fen;

/**
 * No event arrived before the wait ended.
 */
public class FenTimeoutException extends FenException {

	private static final long serialVersionUID = 1L;

	public FenTimeoutException(String message) {
		super(message);
	}
}
