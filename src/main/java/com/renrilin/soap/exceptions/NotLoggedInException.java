/*
 * Checked exception that can carry an optional message and adds no state of its own.
 */
package com.renrilin.soap.exceptions;

import java.io.Serializable;

public class NotLoggedInException extends Exception implements Serializable {
	private static final long serialVersionUID = -4621024496485213960L;

	public NotLoggedInException() {
		super();
	}

	public NotLoggedInException(String msg) {
		super(msg);
	}
}
