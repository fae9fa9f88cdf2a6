package com.renrilin.os.mac.spotlight;

/**
 * Builds Spotlight (MDQuery) query expressions.
 */
public class QE {

	/**
	 * attribute greater than an expression such as "$time.now(-30)".
	 */
	public static String gt(String attribute, String expression) {
		return attribute + " > " + expression;
	}

	/**
	 * attribute not equal to a string value.
	 */
	public static String notEq(String attribute, String value) {
		return attribute + " != \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static String and(String left, String right) {
		return "(" + left + ") && (" + right + ")";
	}
}
