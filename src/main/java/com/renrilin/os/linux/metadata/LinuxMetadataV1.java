/*
 * Holds a Linux file's numeric owner id, group id and permission mode as serializable metadata,
 * tagged with a fixed metadata id and the Linux OS code.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

/**
 * A POSIX file's owner, group and mode.
 */
public class LinuxMetadataV1 extends AMetadata {

	private static final long serialVersionUID = 1L;

	private int uid;
	private int gid;
	private int mode;

	@Override
	public short getMetadataId() {
		return 29891;
	}

	@Override
	public Os getOsCode() {
		return Os.Linux;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public String toString() {
		// The mode prints in octal, so 0644 shows as 644 rather than 420.
		return "LinuxMetadataV1[uid = " + uid + ", gid = " + gid + ", mode = " + Integer.toOctalString(mode) + "]";
	}
}
