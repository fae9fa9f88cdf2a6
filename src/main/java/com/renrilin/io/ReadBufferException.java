/*
 * Unchecked exception whose constructors pass their arguments to RuntimeException, so it can wrap
 * any failure without a throws clause.
 */
package com.renrilin.io;

public class ReadBufferException extends RuntimeException {
	private static final long serialVersionUID = 4998187555946588473L;

	public ReadBufferException() {
		super();
	}

	public ReadBufferException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReadBufferException(String message) {
		super(message);
	}

	public ReadBufferException(Throwable cause) {
		super(cause);
	}
    
	/**
	 * Appends the cause after the usual text even when none was set, which then prints as
	 * "cause=null".
	 */
	public String toString() {
		return super.toString() + ", cause=" + super.getCause();
	}
}
