/*
 * Wraps a computer's guid text as a key. Equality, hash and text are all those of the string.
 */
package com.renrilin.keys;

import java.io.Serializable;

/**
 * The guid of a computer, as its text.
 */
public final class ComputerGuid implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String guid;

	public ComputerGuid(String guid) {
		this.guid = guid;
	}

	@Override
	public boolean equals(Object obj) {
		// The comparison is exact and case-sensitive. A null guid makes equals and hashCode throw
		// NullPointerException.
		return obj instanceof ComputerGuid && guid.equals(((ComputerGuid) obj).guid);
	}

	@Override
	public int hashCode() {
		return guid.hashCode();
	}

	@Override
	public String toString() {
		return guid;
	}
}
