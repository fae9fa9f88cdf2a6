// Stands in for the JNIWrapper library's FileSystemEventListener: a receiver of Windows folder watch changes.
package com.jniwrapper.win32.io;

public interface FileSystemEventListener {

	void handle(FileSystemEvent event);
}
