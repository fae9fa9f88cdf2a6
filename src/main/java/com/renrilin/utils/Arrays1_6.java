/*
 * Static wrappers that hand byte arrays straight to java.util.Arrays copyOf and copyOfRange,
 * padding with zeros or truncating as those do.
 */
package com.renrilin.utils;

import java.util.Arrays;

/**
 * Array copies (the Java 6 Arrays methods).
 */
public class Arrays1_6 {

	private Arrays1_6() {
	}

	public static byte[] copyOf(byte[] original, int newLength) {
		return Arrays.copyOf(original, newLength);
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}
}
