// Stands in for the JNIWrapper library's IntegerParameter: the common base of its integer types, holding the value in Java.
package com.jniwrapper;

public abstract class IntegerParameter extends Parameter {

	private long value;

	protected IntegerParameter(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
