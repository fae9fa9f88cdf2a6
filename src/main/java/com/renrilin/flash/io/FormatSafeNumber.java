/*
 * Formats numbers with the pattern "0.#####", synchronizing every call on the one shared
 * DecimalFormat. The pattern keeps at least one integer digit and up to five fraction digits
 * without trailing zeros and no grouping, so 0.0 gives "0", 1.3 gives "1.3" and 1.3333333333333
 * gives "1.33333".
 */
package com.renrilin.flash.io;

import java.text.DecimalFormat;
import java.util.Date;

// This class exists because of the risk associated with DecimalFormat not being thread safe.
public class FormatSafeNumber {

	private static final String decimalFormatPattern = "0.#####";
	private static final DecimalFormat decimalFormat = new DecimalFormat(decimalFormatPattern);

	public static String format(Object value) {
		synchronized (decimalFormat) {
			// DecimalFormat.format(Object) accepts only Number values and throws
			// IllegalArgumentException for anything else.
			return decimalFormat.format(value);
		}
	}

	public static String format(long value) {
		synchronized (decimalFormat) {
			return decimalFormat.format(value);
		}
	}

	public static String format(double value) {
		synchronized (decimalFormat) {
			return decimalFormat.format(value);
		}
	}

	/**
	 * Prints sample values beside their formatted form, including a negative value and the current
	 * time in milliseconds, to show rounding and the lack of grouping.
	 */
	public static void main(String[] args) {
		System.out.println("0=" + decimalFormat.format((long)0));
		System.out.println("0.0=" + decimalFormat.format((double)0));
		System.out.println("1=" + decimalFormat.format((long)1));
		System.out.println("1.0=" + decimalFormat.format((double)1));
		System.out.println("0.3=" + decimalFormat.format(.3));
		System.out.println("0.3333333333333=" + decimalFormat.format(.3333333333333));
		System.out.println("1.3=" + decimalFormat.format(1.3));
		System.out.println("1.3333333333333=" + decimalFormat.format(1.3333333333333));
		System.out.println("-1.3333333333333=" + decimalFormat.format(-1.3333333333333));
		System.out.println("1.6666666666666=" + decimalFormat.format(1.6666666666666));
		System.out.println((new Date()).getTime() + "=" + decimalFormat.format((new Date()).getTime()));
	}

}
