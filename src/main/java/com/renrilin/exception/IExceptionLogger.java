/*
 * Logging callback with info, severe and warning levels whose toString output is what addLogs
 * stores in a debug exception.
 */
package com.renrilin.exception;

public interface IExceptionLogger {

	public void info(String string);
	public void severe(String string);
	public void warning(String string);
	public String toString();

}
