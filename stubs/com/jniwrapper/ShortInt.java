// Stands in for the JNIWrapper library's ShortInt: an integer parameter.
package com.jniwrapper;

public class ShortInt extends IntegerParameter {

	public ShortInt() {
		super(0);
	}

	public ShortInt(long value) {
		super(value);
	}
}
