package com.renrilin.utils;

/**
 * Readable forms of binary values.
 */
public class PrettyPrinter {

	private PrettyPrinter() {
	}

	/** the bytes as hex, or "null" */
	public static String dumpString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
