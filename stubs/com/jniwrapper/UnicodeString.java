// Stands in for the JNIWrapper library's UnicodeString: a UTF-16 string parameter.
package com.jniwrapper;

public class UnicodeString extends Parameter {

	private final String value;

	public UnicodeString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
