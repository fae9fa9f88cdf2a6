// Stands in for the JNIWrapper library's NSString: a Cocoa NSString. Mac only.
package com.jniwrapper.macosx.cocoa.nsstring;

import com.jniwrapper.macosx.cocoa.Id;

public class NSString {

	public NSString(Id id) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public String UTF8String() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
