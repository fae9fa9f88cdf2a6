// Stands in for the JNIWrapper library's CurrentProcess: the running Windows process. Windows only.
package com.jniwrapper.win32.process;

public class CurrentProcess {

	public long getProcessID() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public void setPriorityBoost(boolean boost) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	/** priorityClass is a SetPriorityClass flag, such as 0x20 for NORMAL_PRIORITY_CLASS. */
	public void setPriorityClass(int priorityClass) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
