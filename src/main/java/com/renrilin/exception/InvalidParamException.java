package com.renrilin.exception;

/**
 * A method was handed parameters it cannot work with; the objects describe them.
 */
public class InvalidParamException extends DebugException {

	private static final long serialVersionUID = 1L;

	public InvalidParamException(String message, Object... objects) {
		super(message, objects);
	}

	@Override
	public void addObjects(Object... objects) {
		super.addObjects(objects);
	}
}
