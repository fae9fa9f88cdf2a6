// Stands in for the JNIWrapper library's Int: an integer parameter.
package com.jniwrapper;

public class Int extends IntegerParameter {

	public Int() {
		super(0);
	}

	public Int(long value) {
		super(value);
	}
}
