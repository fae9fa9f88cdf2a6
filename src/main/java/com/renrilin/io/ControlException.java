package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown by a Control to stop the work that asked it. An IOException, so it passes through io
 * code that declares only IOException.
 */
public class ControlException extends IOException {
	private static final long serialVersionUID = -3316291564617307424L;

	public ControlException() {
		super();
	}
}
