/*
 * Builds a small archive through the real manifest classes and then runs archive utilities over
 * it: DumpFileManifest, ManifestChecker and FileManifestVisitor, plus a ManifestManager upgrade
 * from manifest version 5. backUp writes two files and splits each into delta blocks. It numbers
 * the blocks in a client manifest, stores their data and the file versions in a server manifest
 * under a folder named by the guid, then closes both. The utilities are passed that folder, or its
 * parent, and read what was written there.
 */
package com.renrilin.backup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.path.FileId;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpFileManifestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The dump of an archive's file manifest names each backed up file by its file id. */
	@Test
	public void dumpNamesEachBackedUpFile() throws Exception {
		File src = tmp.newFolder("src");
		File computerDir = backUp(src, 100000000000042L);

		new DumpFileManifest().dump(computerDir, false);

		// The dump writes its CSV into the guid folder, and the filter finds it by its cpfmf.
		// prefix and .csv suffix alone.
		File[] csv = computerDir.listFiles((dir, name) -> name.startsWith("cpfmf.") && name.endsWith(".csv"));
		assertEquals(1, csv.length);
		List<String> lines = Files.readAllLines(csv[0].toPath());
		assertEquals(3, lines.size());
		String dump = String.join("\n", lines);
		assertTrue(dump, dump.contains(FileId.getFileId(new File(src, "a.txt").getPath()) + ","));
		assertTrue(dump, dump.contains(FileId.getFileId(new File(src, "b.bin").getPath()) + ","));
		// "hello backup\n" is 13 bytes, so the row for a.txt carries 13 followed by that content's
		// MD5 printed as an MD5Value.
		assertTrue(dump, dump.contains(",13," + new MD5Value(md5("hello backup\n".getBytes("UTF-8"))) + ","));
	}

	/**
	 * The backup holds the files but not their folder: the checker names the folder once, with the
	 * first file that refers to it.
	 */
	@Test
	public void checkerNamesTheMissingParentFolderOnce() throws Exception {
		File src = tmp.newFolder("src");
		File computerDir = backUp(src, 100000000000043L);

		// The checker, like the visitor below, takes the folder that holds the guid folders, hence
		// getParentFile().
		new ManifestChecker(10).execute(computerDir.getParentFile(), null);

		List<String> lines = Files.readAllLines(new File(computerDir, "missing-parents.txt").toPath());
		assertEquals(1, lines.size());
		// Both files share src as their parent and backUp saves no entry for src itself, so
		// exactly one line is expected, ending with the parent's file id.
		assertTrue(lines.get(0), lines.get(0).endsWith("|" + FileId.getParentFileId(new File(src, "a.txt"))));
	}

	/** The block archive opened for an archive folder's visit is closed once the folder is done. */
	@Test
	public void visitClosesTheBlockArchiveItOpened() throws Exception {
		File computerDir = backUp(tmp.newFolder("src"), 100000000000045L);
		// The one-element array lets the anonymous visitor hand back the archive it is given,
		// since a captured local must be effectively final.
		final IBlockArchive[] opened = new IBlockArchive[1];
		new FileManifestVisitor(new FileManifestVisitor.FileVisitor() {
			public void visit(FileManifest.FileManifestEntry fme) {
			}

			// Only stores the archive and never closes it, so an archive found closed afterwards
			// was closed by FileManifestVisitor.
			public boolean startGuid(long guid, FileManifest fmf, IBlockArchive blockArchive, BackupServerProperties serverProps) {
				opened[0] = blockArchive;
				return true;
			}

			public void finishGuid(long guid, boolean finishedOkay) {
			}

			public void startArchives(File[] archives) {
			}
		}).execute(computerDir.getParentFile(), null, true, true, 60);

		try {
			// checkOpen throws DataFileClosedException on a closed archive, so reaching fail means
			// it was left open.
			opened[0].checkOpen();
			fail("block archive left open");
		} catch (DataFileClosedException expected) {
		}
	}

	/** A stray cptl beside ~tl stops the move to version 6, and the revert keeps ~tl as it was. */
	@Test
	public void failedMoveToVersion6KeepsTheOldFile() throws Exception {
		File dir = tmp.newFolder("v5");
		// Marks the folder as manifest version 5 and gives ~tl known content, so the assertion
		// below can tell whether the upgrade attempt changed it.
		Files.write(new File(dir, "cp.properties").toPath(), "manifestVersion=5\n".getBytes("UTF-8"));
		Files.write(new File(dir, "~tl").toPath(), "old".getBytes("UTF-8"));
		Files.write(new File(dir, "cptl").toPath(), "stray".getBytes("UTF-8"));

		// initialize runs on this folder, and the only thing checked afterwards is the content of
		// ~tl.
		ManifestManager.getInstance(new ManifestConfiguration(dir.getPath(), 100000000000044L, 1L, false, false, 1L << 30)).initialize();

		assertEquals("old", new String(Files.readAllBytes(new File(dir, "~tl").toPath()), "UTF-8"));
	}

	/**
	 * Backs up the files of src into an archive folder named by the guid, as the engine writes it
	 * (managers are kept per guid, so each test has its own).
	 */
	private File backUp(File src, long guid) throws Exception {
		Files.write(new File(src, "a.txt").toPath(), "hello backup\n".getBytes("UTF-8"));
		// b.bin is 20000 zero bytes, more than the 8 KB block size used below, so it spans several
		// blocks, while a.txt fits in one.
		Files.write(new File(src, "b.bin").toPath(), new byte[20000]);
		File computerDir = new File(tmp.newFolder("archive"), String.valueOf(guid));

		// The client manifest sits in its own cache folder and the server manifest in the guid
		// folder. The two configurations differ only in their fourth argument.
		ManifestManager client = ManifestManager.getInstance(new ManifestConfiguration(tmp.newFolder("cache").getPath(), guid, 1L, true, false, 1L << 30));
		ManifestManager server = ManifestManager.getInstance(new ManifestConfiguration(computerDir.getPath(), guid, 1L, false, false, 1L << 30));
		final Manifest cm = client.openManifest();
		final Manifest sm = server.openManifest();
		ICipherPair cipher = new DataKey().getBackupCiphers().getDefaultCipherPair128();
		IDeltaBlockStreamHandler handler = new IDeltaBlockStreamHandler() {
			// For each block the stream reports as new, takes the next block number from the
			// client's source block manifest and records the block there. It then stores a copy of
			// the block's bytes with their MD5 on the server. The returned number becomes part of
			// the file's block list.
			public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sourceBlock) throws java.io.IOException {
				long blockNumber = cm.getSourceBlockManifest().getNewBlockNum();
				sourceBlock.setBlockNumber(blockNumber);
				cm.saveSourceBlock(sourceBlock);
				byte[] bytes = Arrays.copyOfRange(buffer, offset, offset + sourceBlock.getSourceLength());
				sm.saveBackupData(new BackupData(sourceBlock, new MD5Value(md5(bytes)), ByteBuffer.wrap(bytes)));
				return blockNumber;
			}

			// Does nothing, so a block reported as existing adds nothing to either manifest.
			public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) {
			}
		};
		for (File f : src.listFiles()) {
			DeltaBlockOutputStream out = new DeltaBlockOutputStream(cm.getBlockLookupCache(), new BlockSizes(8 * 1024), handler, null,
					new ExistingBlocks(cm.getBlockLookupCache(), new long[0]), true, null);
			// Each file is written in one call. finish() then yields the checksums and block
			// numbers used for the version record below.
			out.write(Files.readAllBytes(f.toPath()), 0, (int) f.length());
			DeltaBlockResult result = out.finish();
			out.close();
			BackupFile bf = new BackupFile(FileId.getFileId(f.getPath()), FileId.getParentFileId(f), f);
			Version version = new Version(System.currentTimeMillis(), f);
			version.setSourceChecksum(result.getSourceFileChecksum());
			// The version data comes from the server's history for this file id and carries the
			// delta result's block checksum and block numbers. It is saved together with the file
			// record encrypted under the new DataKey.
			VersionData vd = sm.getFileManifest().getFileHistory(bf.getFileId()).newVersionData(version, (short) 4, -1L,
					result.getSourceBlocksChecksum(), result.getBlockNumbers().toArray(), false);
			sm.saveBackupFile(new SecureFileVersion(new SecureBackupFile(bf, cipher), version), vd, (byte) 0);
		}
		// Both manifests are closed and both managers released before returning, so the utilities
		// under test open the archive folder themselves.
		client.closeManifest(cm);
		server.closeManifest(sm);
		client.release();
		server.release();
		return computerDir;
	}

	/**
	 * Wraps the checked exception so md5 can be called inside expressions and the handler. Java
	 * platforms are required to provide MD5.
	 */
	private static byte[] md5(byte[] bytes) {
		try {
			return MessageDigest.getInstance("MD5").digest(bytes);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
