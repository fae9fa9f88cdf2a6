// Stands in for the JNIWrapper library's SInt32: a Mac integer parameter.
package com.jniwrapper.macosx.cocoa.mactypes;

import com.jniwrapper.IntegerParameter;

public class SInt32 extends IntegerParameter {

	public SInt32() {
		super(0);
	}

	public SInt32(long value) {
		super(value);
	}
}
