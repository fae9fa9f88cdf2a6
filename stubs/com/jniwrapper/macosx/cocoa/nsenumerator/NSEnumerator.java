// Stands in for the JNIWrapper library's NSEnumerator: a Cocoa NSEnumerator. Mac only.
package com.jniwrapper.macosx.cocoa.nsenumerator;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;

public class NSEnumerator {

	public NSEnumerator(Pointer.Void ptr) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public Id nextObject() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
