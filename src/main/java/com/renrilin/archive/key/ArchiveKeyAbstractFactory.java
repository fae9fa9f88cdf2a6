/*
 * Turns an archive key version into a two-level factory: getFactory picks the family, its
 * createArchiveKeyFactory gives a key factory, and that factory wraps raw key bytes in a DataKey,
 * with false as the second argument.
 */
package com.renrilin.archive.key;

import com.renrilin.backup.DataKey;

/**
 * Gives the key factories by archive key version.
 */
public class ArchiveKeyAbstractFactory {

	public static IArchiveKeyAbstractFactory getFactory(ArchiveKeyVersion version) {
		switch (version) {
		case V1:
			return new IArchiveKeyAbstractFactory() {
				public IArchiveKeyFactory createArchiveKeyFactory() {
					return new IArchiveKeyFactory() {
						public IArchiveKey createWithoutMetadata(byte[] rawKey) {
							return new DataKey(rawKey, false);
						}
					};
				}
			};
		// Reached by any ArchiveKeyVersion constant that has no case above; a null version throws
		// NullPointerException at the switch instead.
		default:
			throw new IllegalArgumentException("Unknown archive key version: " + version);
		}
	}
}
