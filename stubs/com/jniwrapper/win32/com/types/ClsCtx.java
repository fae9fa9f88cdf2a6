// Stands in for the JNIWrapper library's ClsCtx: the context a COM object is created in.
package com.jniwrapper.win32.com.types;

import com.jniwrapper.IntegerParameter;

public class ClsCtx extends IntegerParameter {

	public ClsCtx(long value) {
		super(value);
	}
}
