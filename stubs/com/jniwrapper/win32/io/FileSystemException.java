// Stands in for the JNIWrapper library's FileSystemException: a failed Windows folder watch.
package com.jniwrapper.win32.io;

public class FileSystemException extends Exception {

	public FileSystemException(String message) {
		super(message);
	}
}
