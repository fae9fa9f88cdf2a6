// Stands in for the JNIWrapper library's NSDictionary: a Cocoa NSDictionary. Mac only.
package com.jniwrapper.macosx.cocoa.nsdictionary;

import com.jniwrapper.Pointer;

/**
 * Every member throws UnsatisfiedLinkError here; the real class reads the Cocoa dictionary.
 */
public class NSDictionary {

	public NSDictionary(Pointer.Void ptr) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public long count() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public Pointer.Void keyEnumerator() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public long fileSize() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public long fileHFSCreatorCode() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public long filePosixPermissions() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
