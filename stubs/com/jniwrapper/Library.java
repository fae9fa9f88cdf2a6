// Stands in for the JNIWrapper library's Library: a native library. The library can't be loaded here: load() and getFunction() fail the way a missing library does, with UnsatisfiedLinkError.
package com.jniwrapper;

public class Library {

	private final String name;

	public Library(String name) {
		this.name = name;
	}

	public void load() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public Function getFunction(String functionName) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
