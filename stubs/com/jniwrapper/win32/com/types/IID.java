// Stands in for the JNIWrapper library's IID: a COM interface id.
package com.jniwrapper.win32.com.types;

public class IID extends GUID {

	private IID(String value) {
		super(value);
	}

	public static IID create(String value) {
		return new IID(value);
	}
}
