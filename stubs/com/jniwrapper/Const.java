// Stands in for the JNIWrapper library's Const: a parameter the callee only reads.
package com.jniwrapper;

public class Const extends Parameter {

	private final Parameter value;

	public Const(Parameter value) {
		this.value = value;
	}
}
