// Stands in for the JNIWrapper library's UInt64: an integer parameter.
package com.jniwrapper;

public class UInt64 extends IntegerParameter {

	public UInt64() {
		super(0);
	}

	public UInt64(long value) {
		super(value);
	}
}
