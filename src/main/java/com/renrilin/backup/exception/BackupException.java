/*
 * A checked backup failure built from a message and the exception that caused it.
 */
package com.renrilin.backup.exception;

public class BackupException extends Exception {

	private static final long serialVersionUID = 2218810516339271567L;

	public BackupException(String message, Exception cause) {
		super(message, cause);
	}
}
