/*
 * Immutable holder of two values of any types, possibly null; toString prints "(one, two)" using
 * each value's own toString.
 */
package com.renrilin.utils;

import java.io.Serializable;

/**
 * 2 values held together.
 */
public class Pair<T1, T2> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T1 one;
	private final T2 two;

	public Pair(T1 one, T2 two) {
		this.one = one;
		this.two = two;
	}

	public T1 getOne() {
		return one;
	}

	public T2 getTwo() {
		return two;
	}

	@Override
	public String toString() {
		return "(" + one + ", " + two + ")";
	}
}
