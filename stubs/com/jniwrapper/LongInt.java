// Stands in for the JNIWrapper library's LongInt: an integer parameter.
package com.jniwrapper;

public class LongInt extends IntegerParameter {

	public LongInt() {
		super(0);
	}

	public LongInt(long value) {
		super(value);
	}
}
