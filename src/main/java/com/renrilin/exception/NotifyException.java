/*
 * Checked debug exception whose message always starts with NOTIFY_PREFIX, so "disk full" becomes
 * "NOTIFY: disk full"; the array constructor also attaches objects.
 */
package com.renrilin.exception;

public class NotifyException extends DebugException {
	private static final long serialVersionUID = 1901649979664593365L;
	public static final String NOTIFY_PREFIX = "NOTIFY: ";
	
	public NotifyException(String message) {
		super(NOTIFY_PREFIX + message);
	}
	
	public NotifyException(String message, Object[] objects) {
		super(NOTIFY_PREFIX + message, objects);
	}
}
