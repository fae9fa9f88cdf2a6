// Stands in for the JNIWrapper library's Str: a native string parameter.
package com.jniwrapper;

public class Str extends Parameter {

	private final String value;

	public Str(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
