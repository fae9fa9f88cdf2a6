/*
 * Unchecked exception for data-provider failures; each constructor that takes arguments passes its
 * message, cause and object array unchanged to the matching DebugRuntimeException constructor.
 */
package com.renrilin.data;

import com.renrilin.exception.DebugRuntimeException;

public class DataProviderException extends DebugRuntimeException {
	private static final long serialVersionUID = 1L;

	public DataProviderException() {
	}

	public DataProviderException(String s) {
		super(s);
	}

	public DataProviderException(String s, Object[] objects) {
		super(s, objects);
	}

	public DataProviderException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public DataProviderException(String s, Throwable throwable, Object[] objects) {
		super(s, throwable, objects);
	}

}
