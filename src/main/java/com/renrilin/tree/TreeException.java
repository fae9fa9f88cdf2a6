/*
 * Checked exception that carries a message and, optionally, the underlying cause that triggered
 * it.
 */
package com.renrilin.tree;

public class TreeException extends Exception {

	private static final long serialVersionUID = -111338429438258148L;
	
	public TreeException(String message) {
		super(message);
	}

	public TreeException(String message, Throwable cause) {
		super(message, cause);
	}
}
