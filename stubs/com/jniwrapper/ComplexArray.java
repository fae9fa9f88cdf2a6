// Stands in for the JNIWrapper library's ComplexArray: an array of structures or pointers.
package com.jniwrapper;

public class ComplexArray extends Parameter {

	public ComplexArray(Parameter[] elements) {
	}
}
