/*
 * Wraps one value, possibly null, as an Option; equals and hashCode follow that value, and two
 * Some holding null are equal.
 */
package com.renrilin.utils.option;

/**
 * Some types hold a value.
 */
public class Some<T> implements Option<T> {

	private final T value;

	public Some(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	@Override
	public String toString() {
		return "Option type Some(" + value + ")";
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Any Some matches, whatever its type parameter.
		if (!(obj instanceof Some)) {
			return false;
		}
		Object other = ((Some) obj).value;
		return value == null ? other == null : value.equals(other);
	}
}
