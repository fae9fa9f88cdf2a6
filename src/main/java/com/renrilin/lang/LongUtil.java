package com.renrilin.lang;

/**
 * Timestamps sent as ages, so that two machines with different clocks agree on them. A future
 * timestamp has a negative age. A timestamp of 0 or less means none and is read back as -1.
 */
public class LongUtil {

	/** the age sent for no timestamp */
	private static final long NONE = Long.MIN_VALUE;

	private LongUtil() {
	}

	/** the age of the timestamp at now */
	public static long toAge(long now, long timestamp) {
		return timestamp > 0 ? now - timestamp : NONE;
	}

	/** the timestamp that has the age at now */
	public static long fromAge(long now, long age) {
		return age != NONE ? now - age : -1;
	}
}
