package com.renrilin.soap.exceptions;

/**
 * The caller may not do what it asked, for example with a session that is not valid.
 */
public class ForbiddenException extends Exception {

	private static final long serialVersionUID = 1L;

	public ForbiddenException() {
		super();
	}
}
