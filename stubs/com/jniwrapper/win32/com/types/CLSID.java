// Stands in for the JNIWrapper library's CLSID: a COM class id.
package com.jniwrapper.win32.com.types;

public class CLSID extends GUID {

	private CLSID(String value) {
		super(value);
	}

	public static CLSID create(String value) {
		return new CLSID(value);
	}
}
