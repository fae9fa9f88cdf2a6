/*
 * Wraps a backup set's numeric id so that it cannot be mixed up with other long keys. Equality and
 * hashing use only that number.
 */
package com.renrilin.keys;

import java.io.Serializable;
import java.util.Optional;

/**
 * A backup set's id as a typed key.
 */
public final class BackupSetId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;

	private BackupSetId(long id) {
		this.id = id;
	}

	public static BackupSetId of(long id) {
		return new BackupSetId(id);
	}

	/**
	 * A null Long gives Optional.empty(). Any other value, 0 included, gives a present id.
	 */
	public static Optional<BackupSetId> ofNullable(Long id) {
		return id != null ? Optional.of(of(id)) : Optional.empty();
	}

	public long asPrimitive() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BackupSetId && id == ((BackupSetId) obj).id;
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
