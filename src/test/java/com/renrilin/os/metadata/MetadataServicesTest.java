/*
 * Turns a file's metadata into bytes with MetadataServices and rebuilds it from those bytes. The
 * result must be a LinuxMetadataV1 whose mode, uid and gid match the file, so the stored bytes
 * carry enough to choose the same metadata class again.
 */
package com.renrilin.os.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.os.linux.metadata.LinuxMetadataV1;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storedMetadataIsRebuiltAsTheSameVersion() throws Exception {
		File f = tmp.newFile("a.txt");
		// rwxr-x--- plus the regular-file bits gives the 0100750 checked below.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
		MetadataServices services = MetadataServices.getInstance();

		byte[] stored = services.getMetadataBytes(f);
		AMetadata rebuilt = services.buildMetadata(ByteBuffer.wrap(stored));

		assertTrue(rebuilt instanceof LinuxMetadataV1);
		LinuxMetadataV1 meta = (LinuxMetadataV1) rebuilt;
		assertEquals(0100750, meta.getMode());
		assertEquals(Files.getAttribute(f.toPath(), "unix:uid"), meta.getUid());
		assertEquals(Files.getAttribute(f.toPath(), "unix:gid"), meta.getGid());
	}
}
