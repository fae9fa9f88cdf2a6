/*
 * Immutable holder of four values of any types, read back by position through getOne to getFour;
 * it serializes only when all four values can, and toString prints "(one, two, three, four)".
 */
package com.renrilin.utils;

import java.io.Serializable;

/**
 * 4 values held together.
 */
public class Quad<T1, T2, T3, T4> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T1 one;
	private final T2 two;
	private final T3 three;
	private final T4 four;

	public Quad(T1 one, T2 two, T3 three, T4 four) {
		this.one = one;
		this.two = two;
		this.three = three;
		this.four = four;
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

	public T4 getFour() {
		return four;
	}

	@Override
	public String toString() {
		return "(" + one + ", " + two + ", " + three + ", " + four + ")";
	}
}
