/*
 * A checked exception carrying a message and, through the second constructor, a cause.
 */
package com.renrilin.crypto;

public class CryptoException extends Exception {
	private static final long serialVersionUID = -6510471427006712371L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
