// Stands in for the JNIWrapper library's GUID: a COM GUID parameter.
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Parameter;

public class GUID extends Parameter {

	private final String value;

	public GUID() {
		this("{00000000-0000-0000-0000-000000000000}");
	}

	public GUID(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
