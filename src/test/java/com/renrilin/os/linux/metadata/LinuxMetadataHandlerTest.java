/*
 * Works on real files in a temporary folder and checks that LinuxMetadataHandler reads a file's
 * mode, that FileStat reports a link without following it and gives a folder zero length, and that
 * readlink returns a link target unchanged. It also checks that a stored mode is applied back to a
 * file, and that applying Mac metadata keeps a resource fork that is already in the AppleDouble
 * file.
 */
package com.renrilin.os.linux.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinuxMetadataHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsModeAndSizeOfARealFile() throws Exception {
		File f = tmp.newFile("data.txt");
		Files.write(f.toPath(), "hello".getBytes("UTF-8"));
		// rw-r----- is 0640; with the regular-file type bits 0100000 added, the mode read back is
		// 0100640.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r-----"));

		LinuxMetadataV1 meta = (LinuxMetadataV1) new LinuxMetadataHandler().getMetadata(f);
		assertEquals(0100640, meta.getMode());

		FileStat stat = FileStat.getFileStat(f);
		assertTrue(stat.isFile());
		assertEquals(5, stat.length());
	}

	@Test
	public void statSeesALinkItselfAndAFolderHasNoLength() throws Exception {
		File target = tmp.newFile("target.txt");
		Files.write(target.toPath(), "0123456789".getBytes("UTF-8"));
		File link = new File(tmp.getRoot(), "link");
		Files.createSymbolicLink(link.toPath(), target.toPath());

		assertTrue(FileStat.getFileStat(link).isSymlink());
		// Length 0 although the target holds 10 bytes, because the link itself is statted.
		assertEquals(0, FileStat.getFileStat(link).length());
		assertTrue(FileStat.getFileStat(tmp.getRoot()).isDirectory());
		assertEquals(0, FileStat.getFileStat(tmp.getRoot()).length());
	}

	@Test
	public void readlinkGivesTheTargetAsStored() throws Exception {
		File link = new File(tmp.getRoot(), "link");
		// The target has a trailing space and does not exist; readlink must return it exactly as
		// stored, space included.
		Files.createSymbolicLink(link.toPath(), new File("target ").toPath());
		assertEquals("target ", PosixFileCommands.readlink(link));
	}

	@Test
	public void appliesTheStoredMode() throws Exception {
		File f = tmp.newFile("restored.txt");
		// Starts from rw-rw-rw- so the change to 0600 shows up.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"));
		LinuxMetadataHandler handler = new LinuxMetadataHandler();
		LinuxMetadataV1 stored = (LinuxMetadataV1) handler.getMetadata(f);
		// 0100600 is a regular file with read and write for the owner only, checked below as
		// rw-------.
		stored.setMode(0100600);

		MetadataItem item = new MetadataItem(f, (byte) 1, f.lastModified(), stored, true);
		handler.applyMetadata(item);

		assertTrue(item.isApplied());
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
	}

	@Test
	public void macMetadataKeepsTheResourceForkInTheAppleDoubleFile() throws Exception {
		File f = tmp.newFile("mac.txt");
		File fork = tmp.newFile("fork");
		Files.write(fork.toPath(), "resource fork".getBytes("UTF-8"));
		// Writes the fork into the AppleDouble file that belongs to f and returns that file, which
		// is read after applying.
		File dotFile = AppleDouble.addResouceData(f, fork);

		// An empty MacMetadataV1 is applied, and the fork must survive it.
		new LinuxMetadataHandler().applyMetadata(new MetadataItem(f, (byte) 1, f.lastModified(), new MacMetadataV1(), true));

		// header 26, two table entries of 12, finder info 32, then the 13 fork bytes
		byte[] bytes = Files.readAllBytes(dotFile.toPath());
		assertEquals("resource fork", new String(Arrays.copyOfRange(bytes, 82, bytes.length), "UTF-8"));
	}
}
