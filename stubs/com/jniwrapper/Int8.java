// Stands in for the JNIWrapper library's Int8: an integer parameter.
package com.jniwrapper;

public class Int8 extends IntegerParameter {

	public Int8() {
		super(0);
	}

	public Int8(long value) {
		super(value);
	}
}
