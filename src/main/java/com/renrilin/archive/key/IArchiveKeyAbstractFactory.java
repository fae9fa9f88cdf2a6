package com.renrilin.archive.key;

/**
 * The key factories of one archive key version.
 */
public interface IArchiveKeyAbstractFactory {

	public IArchiveKeyFactory createArchiveKeyFactory();
}
