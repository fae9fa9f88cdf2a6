// Stands in for the JNIWrapper library's RegistryKeyValues: the values of a Windows registry key.
package com.jniwrapper.win32.registry;

public class RegistryKeyValues {

	public Object get(String name) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public void put(String name, Object value) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public void remove(String name) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
