package com.renrilin.archive.key;

/**
 * The formats of an archive (data) key.
 */
public enum ArchiveKeyVersion {
	/** The raw key bytes (a DataKey), no metadata. */
	V1
}
