/*
 * Default metadata-handler behaviour: file types 0, 1 and 4 count as supported, nothing is
 * excluded, no resource files are returned (null), and hardlink, device and FIFO creation each
 * return false.
 */
package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

public abstract class AMetadataHandler implements IMetadataHandler {

	public boolean isSupported(FileStat stat) {
		final byte fileType = stat.getFileType();
		return fileType == 0 || fileType == 1 || fileType == 4;
	}

	public boolean isExcluded(FileStat stat) {
		return false;
	}

	public ResourceFile[] getResourceFiles(File sourceFile) {
		return null;
	}

	public boolean createHardlink(MetadataItem item, File linkedFile) {
		return false;
	}

	public boolean createDevice(MetadataItem item) {
		return false;
	}

	public boolean createFIFO(MetadataItem item) {
		return false;
	}
}
