// Stands in for the JNIWrapper library's FileInfo: a changed file reported by a Windows folder watch.
package com.jniwrapper.win32.io;

public class FileInfo {

	private final String fileName;

	public FileInfo(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
