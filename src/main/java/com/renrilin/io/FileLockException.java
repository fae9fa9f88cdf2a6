package com.renrilin.io;

import java.io.IOException;

/**
 * The lock on a data file could not be taken.
 */
public class FileLockException extends IOException {
	private static final long serialVersionUID = -8425930651235503310L;

	public FileLockException() {
		super();
	}
}
