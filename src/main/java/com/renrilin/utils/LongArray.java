package com.renrilin.utils;

import java.util.Arrays;

/**
 * A growing array of longs.
 */
public class LongArray {

	private long[] values = new long[0];

	public void add(long value) {
		values = Arrays.copyOf(values, values.length + 1);
		values[values.length - 1] = value;
	}

	/** the values added, in order */
	public long[] values() {
		return values;
	}
}
