package com.renrilin.os.win.io;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * A named stream (alternate data stream) of a Windows file, addressed as "file:stream". Its length
 * is the one read with the stream's name. Restored elsewhere it is written beside its file as
 * "file_stream".
 */
public class NamedStreamFile extends ResourceFile {

	private static final long serialVersionUID = 1L;

	private final long length;

	public NamedStreamFile(String path, long length) {
		super(path);
		this.length = length;
	}

	@Override
	public long length() {
		return length;
	}

	/** The colon that starts the stream name; a drive letter's colon (index 1) is not one. */
	private int streamColon() {
		return getPath().indexOf(':', 2);
	}

	@Override
	public File getActualFile() {
		int colon = streamColon();
		return colon < 0 ? new File(getPath()) : new File(getPath().substring(0, colon));
	}

	public File getSafeOutputFile() {
		int colon = streamColon();
		if (colon < 0) {
			return new File(getPath());
		}
		String stream = getPath().substring(colon + 1).replace(':', '_');
		return new File(getActualFile().getPath() + "_" + stream);
	}
}
