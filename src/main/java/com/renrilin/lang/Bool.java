package com.renrilin.lang;

/**
 * Short forms of booleans for log lines.
 */
public class Bool {

	private Bool() {
	}

	/** 'T' or 'F' */
	public static char toChar(boolean b) {
		return b ? 'T' : 'F';
	}
}
