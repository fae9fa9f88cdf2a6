// Stands in for the JNIWrapper library's SInt16: a Mac integer parameter.
package com.jniwrapper.macosx.cocoa.mactypes;

import com.jniwrapper.IntegerParameter;

public class SInt16 extends IntegerParameter {

	public SInt16() {
		super(0);
	}

	public SInt16(long value) {
		super(value);
	}
}
