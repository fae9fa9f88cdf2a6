package com.renrilin.io.path;

/**
 * A path to restore, carrying the file id of the version it was read from.
 */
public class RestorePath extends Path {
	private static final long serialVersionUID = 4129857343917734522L;

	private final FileId fileId;

	public RestorePath(String safePath, boolean directory, FileId fileId) {
		super(safePath, directory);
		this.fileId = fileId;
	}

	@Override
	public FileId getFileId() {
		return fileId;
	}
}
