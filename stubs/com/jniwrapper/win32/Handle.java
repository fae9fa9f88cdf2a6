// Stands in for the JNIWrapper library's Handle: a Win32 handle parameter.
package com.jniwrapper.win32;

import com.jniwrapper.IntegerParameter;

public class Handle extends IntegerParameter {

	public Handle() {
		super(0);
	}
}
