package com.renrilin.os.solaris.metadata;

import com.renrilin.os.linux.metadata.LinuxMetadataV1;
import com.renrilin.utils.Os;

/**
 * A Solaris file's owner, group and mode, the same fields as on Linux under an id of its own.
 */
public class SolarisMetadataV1 extends LinuxMetadataV1 {

	private static final long serialVersionUID = 1L;

	@Override
	public short getMetadataId() {
		return 29901;
	}

	@Override
	public Os getOsCode() {
		return Os.Solaris;
	}
}
