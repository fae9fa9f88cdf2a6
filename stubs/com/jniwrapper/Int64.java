// Stands in for the JNIWrapper library's Int64: an integer parameter.
package com.jniwrapper;

public class Int64 extends IntegerParameter {

	public Int64() {
		super(0);
	}

	public Int64(long value) {
		super(value);
	}
}
