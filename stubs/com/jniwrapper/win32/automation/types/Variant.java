// Stands in for the JNIWrapper library's Variant: a COM VARIANT parameter, holding its value in Java.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

public class Variant extends Parameter {

	private final Object value;

	public Variant() {
		this(null);
	}

	public Variant(Object value) {
		this.value = value;
	}

	/** A VARIANT that marks an optional argument as left out. */
	public static Variant createUnspecifiedParameter() {
		return new Variant();
	}

	public Object getValue() {
		return value;
	}
}
