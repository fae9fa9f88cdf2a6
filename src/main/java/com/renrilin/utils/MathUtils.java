package com.renrilin.utils;

/**
 * Ratios and rates that give 0 instead of dividing by zero.
 */
public class MathUtils {

	private MathUtils() {
	}

	/** numerator / denominator, or 0 when the denominator is 0 */
	public static double getRatio(double numerator, double denominator) {
		return denominator != 0 ? numerator / denominator : 0;
	}

	/** amount per second over the elapsed milliseconds */
	public static double getRate(double amount, long elapsedMs) {
		return elapsedMs > 0 ? amount * 1000.0 / elapsedMs : 0;
	}

	/** seconds to go through the amount at the rate per second */
	public static double getDuration(double amount, double ratePerSec) {
		return getRatio(amount, ratePerSec);
	}

	public static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
