// Stands in for the JNIWrapper library's Bool: a boolean parameter.
package com.jniwrapper;

public class Bool extends Parameter {

	private boolean value;

	public boolean getValue() {
		return value;
	}
}
