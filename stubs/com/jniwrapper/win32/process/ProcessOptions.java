// Stands in for the JNIWrapper library's ProcessOptions: the creation flags of a Windows process.
package com.jniwrapper.win32.process;

public class ProcessOptions {

	private boolean synchronize;
	private boolean noWindow;
	private boolean defaultErrorMode;

	public void setSynchronize(boolean synchronize) {
		this.synchronize = synchronize;
	}

	public void setNoWindow(boolean noWindow) {
		this.noWindow = noWindow;
	}

	public void setDefaultErrorMode(boolean defaultErrorMode) {
		this.defaultErrorMode = defaultErrorMode;
	}
}
