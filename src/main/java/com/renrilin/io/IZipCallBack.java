package com.renrilin.io;

import java.io.File;

/**
 * Told of zipping progress; a canceled callback stops the zip.
 */
public interface IZipCallBack {
	public void fileStarted(File f);

	/** The number of uncompressed bytes just written. */
	public void zipUpdate(long consumed);

	public boolean isCanceled();
}
