// Stands in for the JNIWrapper library's Int32: an integer parameter.
package com.jniwrapper;

public class Int32 extends IntegerParameter {

	public Int32() {
		super(0);
	}

	public Int32(long value) {
		super(value);
	}
}
