/*
 * Wraps a plan's numeric id as its own key type, so that it cannot be passed where another long
 * key is expected.
 */
package com.renrilin.keys;

import java.io.Serializable;

/**
 * A plan's unique id as a typed key.
 */
public final class PlanUid implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;

	private PlanUid(long id) {
		this.id = id;
	}

	public static PlanUid of(long id) {
		return new PlanUid(id);
	}

	public long asPrimitive() {
		return id;
	}

	/**
	 * Equal exactly when the two ids are the same number, which matches hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof PlanUid && id == ((PlanUid) obj).id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
