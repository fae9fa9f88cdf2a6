// Stands in for the JNIWrapper library's Union: a C union of the given parameters.
package com.jniwrapper;

public class Union extends Parameter {

	public Union(Parameter[] members) {
	}
}
