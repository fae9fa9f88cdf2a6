package com.renrilin.os.solaris.metadata;

import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.linux.metadata.LinuxMetadataV1;
import com.renrilin.os.metadata.AMetadata;

import java.io.File;

/**
 * Solaris metadata: owner, group and mode read and applied the POSIX way, kept as SolarisMetadataV1.
 */
public class SolarisMetadataHandler extends LinuxMetadataHandler {

	@Override
	public AMetadata getMetadata(File file) throws Exception {
		LinuxMetadataV1 posix = (LinuxMetadataV1) super.getMetadata(file);
		if (posix == null) {
			return null;
		}
		SolarisMetadataV1 meta = new SolarisMetadataV1();
		meta.setUid(posix.getUid());
		meta.setGid(posix.getGid());
		meta.setMode(posix.getMode());
		return meta;
	}
}
