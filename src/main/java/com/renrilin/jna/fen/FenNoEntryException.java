package com.renrilin.jna.fen;

/**
 * The file to watch is gone.
 */
public class FenNoEntryException extends FenException {

	private static final long serialVersionUID = 1L;

	public FenNoEntryException(String message) {
		super(message);
	}
}
