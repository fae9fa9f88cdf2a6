package com.renrilin.archive.key;

/**
 * Makes archive keys of one version from their bytes.
 */
public interface IArchiveKeyFactory {

	public IArchiveKey createWithoutMetadata(byte[] rawKey);
}
