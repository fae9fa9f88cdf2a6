// Stands in for the JNIWrapper library's UInt8: an integer parameter.
package com.jniwrapper;

public class UInt8 extends IntegerParameter {

	public UInt8() {
		super(0);
	}

	public UInt8(long value) {
		super(value);
	}
}
