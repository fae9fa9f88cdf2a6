package com.renrilin.os.metadata;

import com.renrilin.utils.Os;

import java.io.Serializable;

/**
 * The metadata of one file on one OS, flattened by TinySerializer through its get/set pairs. Each
 * version has its own id (see MetadataServices).
 */
public abstract class AMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract short getMetadataId();

	public abstract Os getOsCode();

	/**
	 * @return the inode, or 0 where the version does not keep one
	 */
	public long getInode() {
		return 0;
	}

	/**
	 * @return the hard link count, or 0 where the version does not keep one
	 */
	public int getHardLinkCount() {
		return 0;
	}
}
