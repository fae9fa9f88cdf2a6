package com.renrilin.os.metadata;

import java.io.File;

/**
 * A stream of a file beside its data (a Windows named stream, a Mac resource fork), addressed by a
 * path of its own.
 */
public abstract class ResourceFile extends File {

	private static final long serialVersionUID = 1L;

	protected ResourceFile(String path) {
		super(path);
	}

	/**
	 * @return the data file the stream belongs to
	 */
	public abstract File getActualFile();
}
