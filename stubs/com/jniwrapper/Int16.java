// Stands in for the JNIWrapper library's Int16: an integer parameter.
package com.jniwrapper;

public class Int16 extends IntegerParameter {

	public Int16() {
		super(0);
	}

	public Int16(long value) {
		super(value);
	}
}
