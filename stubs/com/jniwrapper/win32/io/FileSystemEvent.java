// Stands in for the JNIWrapper library's FileSystemEvent: a change reported by a Windows folder watch.
package com.jniwrapper.win32.io;

public class FileSystemEvent {

	public static final int FILE_ADDED = 1;
	public static final int FILE_REMOVED = 2;
	public static final int FILE_MODIFIED = 3;
	public static final int FILE_RENAMED = 4;

	private final int action;
	private final FileInfo fileInfo;
	private final FileInfo oldFileInfo;

	public FileSystemEvent(int action, FileInfo fileInfo, FileInfo oldFileInfo) {
		this.action = action;
		this.fileInfo = fileInfo;
		this.oldFileInfo = oldFileInfo;
	}

	public int getAction() {
		return action;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public FileInfo getOldFileInfo() {
		return oldFileInfo;
	}
}
