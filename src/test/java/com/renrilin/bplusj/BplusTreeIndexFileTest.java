package com.renrilin.bplusj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupFileTodoSet;
import com.renrilin.backup.save.BackupStatsManager;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BplusTreeIndexFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ByteArray key(String s) throws Exception {
		return new ByteArray(s.getBytes("UTF-8"));
	}

	@Test
	public void keepsKeysAcrossCloseAndReopen() throws Exception {
		String path = new File(tmp.getRoot(), "todo.idx").getPath();
		BplusTreeIndexFile index = new BplusTreeIndexFile(path, 16);
		index.open();
		index.set(key("b/file"), 42L);
		index.set(key("a"), 7L);
		index.set(key("gone"), 1L);
		// The removal must persist. After reopening, "gone" reads as -1 and only two keys are
		// counted.
		index.removeKey(key("gone"));
		index.close();

		BplusTreeIndexFile reopened = new BplusTreeIndexFile(path, 16);
		reopened.open();
		assertEquals(42L, reopened.getPosition(key("b/file")));
		// getPosition returns -1 for a key that is not in the index.
		assertEquals(-1L, reopened.getPosition(key("gone")));
		// keys come back shortest first, as ByteArray orders them
		assertEquals(key("a"), reopened.firstKey());
		assertEquals(2, reopened.getNumberOfKeys());
		reopened.close();
	}

	@Test
	public void aDamagedFileIsClearedAndReportedOnOpen() throws Exception {
		File file = new File(tmp.getRoot(), "bad.idx");
		// The text is not in index format, so open throws BplusTreeCleared and leaves the index
		// open, empty and ready for new keys.
		Files.write(file.toPath(), "this is not an index file at all".getBytes("UTF-8"));

		BplusTreeIndexFile index = new BplusTreeIndexFile(file.getPath(), 16);
		try {
			index.open();
			fail("a damaged file must be reported");
		} catch (BplusTreeCleared expected) {
		}
		assertTrue(index.isOpen());
		assertEquals(0, index.getNumberOfKeys());
		index.set(key("new"), 3L);
		assertEquals(3L, index.getPosition(key("new")));
		index.close();
	}

	/** While the first todo is still in flight, the next call hands out the one after it. */
	@Test
	public void aTodoSetHandsOutTheTodoAfterOneInFlight() throws Exception {
		BackupFileTodoSet set = new BackupFileTodoSet(1L, 1L, tmp.getRoot().getPath(),
				new BackupStatsManager(new BackupClientStats(1L, 2L)), null);
		for (String path : new String[] { "/d/a", "/d/b" }) {
			BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/d"), (byte) 0, path);
			set.addFileTodoIndex(FileTodoIndex.newIndex(file, true, 10L, 1000L, false));
		}
		FileTodoIndex first = set.getNextFileTodo(null);
		FileTodoIndex second = set.getNextFileTodo(null);
		assertNotNull(second);
		assertNotEquals(first.getFileId(), second.getFileId());
		set.close();
	}

	/** A todo set whose key index holds no key while its data file holds todos rebuilds the index. */
	@Test
	public void aTodoSetRebuildsAKeyIndexLeftWithoutKeys() throws Exception {
		String path = new File(tmp.getRoot(), "cpft1_1").getPath();
		FileTodoSet fts = new FileTodoSet(path);
		fts.open();
		BackupFile file = new BackupFile(FileId.getFileId("/d/f"), FileId.getFileId("/d"), (byte) 0, "/d/f");
		fts.addFileTodoIndex(FileTodoIndex.newIndex(file, true, 10L, 1000L, false));
		fts.commit();
		fts.close();
		assertTrue(new File(path + "x").delete());
		// Opening and closing a new index at that path leaves a valid index file with no keys,
		// rather than a missing or damaged one.
		BplusTreeIndexFile keys = new BplusTreeIndexFile(path + "x", 20);
		keys.open();
		keys.close();

		FileTodoSet reopened = new FileTodoSet(path);
		reopened.open();
		assertNotNull(reopened.getNextFileTodo(null));
		reopened.close();
	}
}
