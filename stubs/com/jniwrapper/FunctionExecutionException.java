// Stands in for the JNIWrapper library's FunctionExecutionException: a failed native call.
package com.jniwrapper;

public class FunctionExecutionException extends RuntimeException {

	public FunctionExecutionException(String message) {
		super(message);
	}
}
