package com.renrilin.utils.pool;

/**
 * A pool could not make a new connection.
 */
public class ConnectionFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionFailedException() {
		super();
	}

	public ConnectionFailedException(String message) {
		super(message);
	}
}
