// Stands in for the JNIWrapper library's UInt16: an integer parameter.
package com.jniwrapper;

public class UInt16 extends IntegerParameter {

	public UInt16() {
		super(0);
	}

	public UInt16(long value) {
		super(value);
	}
}
