// Stands in for the JNIWrapper library's AnsiString: a C string parameter.
package com.jniwrapper;

public class AnsiString extends Parameter {

	private final String value;

	public AnsiString(String value) {
		this.value = value;
	}

	public AnsiString(byte[] value) {
		this(new String(value));
	}

	/** An empty buffer of the given size. */
	public AnsiString(int size) {
		this("");
	}

	public String getValue() {
		return value;
	}
}
