package com.renrilin.os.win.vss;

import java.io.File;

/**
 * A file to back up, paired with its copy in a volume snapshot, which is what is read.
 */
public class VolumeShadowFile extends File {

	private static final long serialVersionUID = 1L;

	private final File vssFile;

	public VolumeShadowFile(String path, File vssFile) {
		super(path);
		this.vssFile = vssFile;
	}

	public File getVssFile() {
		return vssFile;
	}
}
