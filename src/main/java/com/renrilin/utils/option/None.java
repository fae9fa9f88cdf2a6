package com.renrilin.utils.option;

/**
 * None types have no value, useful for representing optional values.
 */
public class None<T> implements Option<T> {

	/**
	 * Instances come only from this package or subclasses; callers share Option.NONE.
	 */
	protected None() {}

	/**
	 * There is no value to return, so this always throws.
	 */
	public T get() {
		throw new UnsupportedOperationException("Can't do this on none value");
	}

	@Override
	public String toString() {
		return "Option type None";
	}

	@Override
	public int hashCode() {
		// Every None is equal to every other, so all share one fixed hash.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean equals(Object obj) {
		// CSOFF
		return (obj != null && obj instanceof None);
		// CSON
	}
}
