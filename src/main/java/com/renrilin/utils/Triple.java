/*
 * Holds three values of independent types in final fields that only the constructor sets.
 */
package com.renrilin.utils;

import java.io.Serializable;

/**
 * 3 values held together.
 */
public class Triple<T1, T2, T3> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T1 one;
	private final T2 two;
	private final T3 three;

	public Triple(T1 one, T2 two, T3 three) {
		this.one = one;
		this.two = two;
		this.three = three;
	}

	public T1 getOne() {
		return one;
	}

	public T2 getTwo() {
		return two;
	}

	public T3 getThree() {
		return three;
	}

	@Override
	public String toString() {
		// Values 1, "a" and null print as (1, a, null).
		return "(" + one + ", " + two + ", " + three + ")";
	}
}
