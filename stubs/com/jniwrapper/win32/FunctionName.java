// Stands in for the JNIWrapper library's FunctionName: the name of a Win32 function.
package com.jniwrapper.win32;

public class FunctionName {

	private final String name;

	public FunctionName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
