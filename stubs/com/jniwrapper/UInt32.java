// Stands in for the JNIWrapper library's UInt32: an integer parameter.
package com.jniwrapper;

public class UInt32 extends IntegerParameter {

	public UInt32() {
		super(0);
	}

	public UInt32(long value) {
		super(value);
	}
}
