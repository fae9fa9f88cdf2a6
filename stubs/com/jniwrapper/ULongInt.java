// Stands in for the JNIWrapper library's ULongInt: an integer parameter.
package com.jniwrapper;

public class ULongInt extends IntegerParameter {

	public ULongInt() {
		super(0);
	}

	public ULongInt(long value) {
		super(value);
	}
}
