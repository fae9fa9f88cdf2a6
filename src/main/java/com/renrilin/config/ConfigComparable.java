package com.renrilin.config;

/**
 * A config entry that can be ordered once its key is set.
 */
public interface ConfigComparable<T> extends Comparable<T> {

	/** true when compareTo may be called */
	public boolean isComparableValid();
}
