// Stands in for the JNIWrapper library's WideString: a UTF-16 string parameter.
package com.jniwrapper;

public class WideString extends Parameter {

	private final String value;

	public WideString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
