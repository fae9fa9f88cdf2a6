// Stands in for the JNIWrapper library's NSFileWrapper: the Cocoa NSFileWrapper. Mac only.
package com.jniwrapper.macosx.cocoa.nsfilewrapper;

import com.jniwrapper.Pointer;

/**
 * Every member throws UnsatisfiedLinkError here; the real class calls Cocoa.
 */
public class NSFileWrapper {

	public NSFileWrapper() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public NSFileWrapper initWithPath(String path) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public boolean isRegularFile() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public boolean isDirectory() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public Pointer.Void fileAttributes() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
