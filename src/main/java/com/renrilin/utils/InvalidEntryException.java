package com.renrilin.utils;

/**
 * An entry that cannot be put in an ExpiringCache.
 */
public class InvalidEntryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEntryException(String message) {
		super(message);
	}
}
