package com.renrilin.nio.net;

import java.io.IOException;

/**
 * Indicates the write request failed because the connection is closed.
 */
public class DisconnectedException extends IOException {
	private static final long serialVersionUID = 7395567600767155990L;

	public DisconnectedException() {
		super();
	}

	public DisconnectedException(String s) {
		super(s);
	}

	/**
	 * Prefixes the message with "Disconnected: " instead of the class name.
	 */
	@Override
	public String toString() {
		return "Disconnected: " + getMessage();
	}
}
