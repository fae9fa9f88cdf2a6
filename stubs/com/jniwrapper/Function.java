// Stands in for the JNIWrapper library's Function: a native function. No function can be had here (Library.getFunction fails), so invoke() fails too.
package com.jniwrapper;

public class Function {

	public void invoke(Parameter returnValue) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public void invoke(Parameter returnValue, Parameter[] arguments) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
