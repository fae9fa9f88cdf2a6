// Stands in for the JNIWrapper library's Process: a Windows process started with CreateProcess. Windows only: starting one fails here.
package com.jniwrapper.win32.process;

public class Process {

	public Process(String applicationName, String commandLine, Object processAttributes, Object threadAttributes,
			boolean inheritHandles, ProcessOptions options, Object environment, String currentDirectory,
			StartupInfo startupInfo) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public static long getProcessID(Process process) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public void close() {
	}
}
