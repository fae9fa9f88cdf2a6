// Stands in for the JNIWrapper library's HResult: a COM result code parameter.
package com.jniwrapper.win32;

import com.jniwrapper.IntegerParameter;

public class HResult extends IntegerParameter {

	public HResult() {
		super(0);
	}
}
