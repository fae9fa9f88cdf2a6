// Stands in for the JNIWrapper library's DoubleFloat: a double parameter.
package com.jniwrapper;

public class DoubleFloat extends Parameter {

	private final double value;

	public DoubleFloat() {
		this(0);
	}

	public DoubleFloat(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
