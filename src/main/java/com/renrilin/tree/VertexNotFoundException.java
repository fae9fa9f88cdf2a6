/*
 * Subclass of TreeException, so any handler catching TreeException also catches it; built from a
 * message and optional cause.
 */
package com.renrilin.tree;

public class VertexNotFoundException extends TreeException {

	private static final long serialVersionUID = 5152241394850435313L;
	
	public VertexNotFoundException(String message) {
		super(message);
	}

	public VertexNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
