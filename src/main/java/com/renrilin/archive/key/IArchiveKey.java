package com.renrilin.archive.key;

/**
 * The key an archive's data is encrypted with.
 */
public interface IArchiveKey {

	public byte[] getRawKey();
}
