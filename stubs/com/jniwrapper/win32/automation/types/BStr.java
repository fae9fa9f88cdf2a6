// Stands in for the JNIWrapper library's BStr: a COM BSTR string parameter.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

public class BStr extends Parameter {

	private String value;

	public BStr() {
	}

	public BStr(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
