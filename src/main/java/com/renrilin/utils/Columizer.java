package com.renrilin.utils;

/**
 * Blanks the part of a log column that repeats the line before, so that only what changed shows.
 */
public class Columizer {

	private Columizer() {
	}

	/**
	 * The current text with its leading fields, up to the last delimiter they share with the
	 * previous text, replaced by blanks of the same width.
	 */
	public static StringBuffer columize(StringBuffer last, StringBuffer current, char[] delims) {
		int same = 0;
		int n = Math.min(last.length(), current.length());
		for (int i = 0; i < n && last.charAt(i) == current.charAt(i); i++) {
			if (isDelim(current.charAt(i), delims)) {
				same = i + 1;
			}
		}
		StringBuffer sb = new StringBuffer(current.length());
		for (int i = 0; i < same; i++) {
			sb.append(' ');
		}
		sb.append(current, same, current.length());
		return sb;
	}

	/**
	 * Like columize, for the logger name column.
	 */
	public static StringBuffer stripDups(StringBuffer last, StringBuffer current, char[] delims) {
		return columize(last, current, delims);
	}

	private static boolean isDelim(char c, char[] delims) {
		for (char d : delims) {
			if (c == d) {
				return true;
			}
		}
		return false;
	}
}
