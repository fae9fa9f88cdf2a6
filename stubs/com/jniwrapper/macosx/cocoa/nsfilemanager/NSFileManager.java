// Stands in for the JNIWrapper library's NSFileManager: the Cocoa NSFileManager. Mac only.
package com.jniwrapper.macosx.cocoa.nsfilemanager;

import com.jniwrapper.Bool;
import com.jniwrapper.Pointer;

/**
 * Every member throws UnsatisfiedLinkError here, unlike the real class, which queries Cocoa.
 */
public class NSFileManager {

	public NSFileManager() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public Bool fileExistsAtPath(String path) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public Pointer.Void fileSystemAttributesAtPath(String path) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public Pointer.Void fileAttributesAtPath_traverseLink(String path, boolean traverseLink) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
