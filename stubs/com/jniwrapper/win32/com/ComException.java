// Stands in for the JNIWrapper library's ComException: a failed COM call, with its HRESULT.
package com.jniwrapper.win32.com;

public class ComException extends RuntimeException {

	private final int hResult;

	public ComException(String message, int hResult) {
		super(message);
		this.hResult = hResult;
	}

	public int getHResult() {
		return hResult;
	}
}
