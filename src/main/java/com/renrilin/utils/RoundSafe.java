package com.renrilin.utils;

/**
 * Rounding to a fraction.
 */
public class RoundSafe {

	private RoundSafe() {
	}

	/**
	 * Rounds to the nearest 1/factor; round(1.26, 10.0) gives 1.3.
	 */
	public static Double round(Double value, double factor) {
		return Math.round(value * factor) / factor;
	}
}
