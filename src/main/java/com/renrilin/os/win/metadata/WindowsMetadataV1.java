/*
 * Holds one Windows file's attribute flags as a serializable metadata version for Windows.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

/**
 * A Windows file's attribute flags (read-only 1, hidden 2, system 4, archive 32, ...).
 */
public class WindowsMetadataV1 extends AMetadata {

	private static final long serialVersionUID = 1L;

	/**
	 * A long, so every bit of the unsigned 32-bit attribute value fits without a sign.
	 */
	private long fileAttributeFlags;

	@Override
	public short getMetadataId() {
		// Must stay unique among versions, for example apart from SolarisMetadataV1's 29901.
		return 29881;
	}

	@Override
	public Os getOsCode() {
		return Os.Windows;
	}

	public long getFileAttributeFlags() {
		return fileAttributeFlags;
	}

	public void setFileAttributeFlags(long fileAttributeFlags) {
		this.fileAttributeFlags = fileAttributeFlags;
	}

	@Override
	public String toString() {
		return "WindowsMetadataV1[fileAttributeFlags = " + fileAttributeFlags + "]";
	}
}
