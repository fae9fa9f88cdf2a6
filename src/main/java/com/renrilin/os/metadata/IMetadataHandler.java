/*
 * Declares the per-OS metadata contract: getMetadata reads an AMetadata from a file, applyMetadata
 * writes a MetadataItem back, and the create methods rebuild hard links, devices and FIFOs, each
 * returning a boolean.
 */
package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

/**
 * Reads and applies the OS-specific metadata of files (see MetadataServices).
 */
public interface IMetadataHandler {

	AMetadata getMetadata(File file) throws Exception;

	void applyMetadata(MetadataItem item) throws Exception;

	boolean isSupported(FileStat stat);

	boolean isExcluded(FileStat stat);

	ResourceFile[] getResourceFiles(File sourceFile);

	boolean createHardlink(MetadataItem item, File linkedFile);

	boolean createDevice(MetadataItem item);

	boolean createFIFO(MetadataItem item);
}
