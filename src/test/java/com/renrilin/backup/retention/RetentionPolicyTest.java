package com.renrilin.backup.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.util.Collection;
import java.util.Date;

import org.junit.Test;

public class RetentionPolicyTest {

	private static final long HOUR = 60L * 60L * 1000L;

	private static FileHistory history(long newest, int count, long spacing) throws Exception {
		FileHistory fh = new FileHistory(FileId.getFileId("/data/report.txt"));
		for (int i = count - 1; i >= 0; i--) {
			long ts = newest - i * spacing;
			Version v = new Version(ts, ts, 100L, new MD5Value(new byte[16]), FileStat.Type.FILE);
			fh.addVersionData(v, (short) 4, -1L, null, new long[] { i });
		}
		return fh;
	}

	/**
	 * With one version a day allowed over the last week (8 days), twelve versions twelve hours apart
	 * keep eight: the newest of each day, the rest spread over the week's spare days.
	 */
	@Test
	public void prunesVersionsBeyondWhatTheRangeKeeps() throws Exception {
		RetentionPolicyConfig config = new RetentionPolicyConfig();
		config.versionLastWeekInterval.setValue(24 * 60);
		LimitVersionOverTimeRetentionPolicy policy = config.getVersionRetentionPolicy();
		Date now = new Date();
		policy.initCalculater(now);

		FileHistory fh = history(now.getTime() - HOUR, 12, 12 * HOUR);
		Collection<VersionData> toRemove = policy.getVersionsToRemove(fh);

		assertEquals(4, toRemove.size());
		long newest = fh.getLastVersionData().getTimestamp();
		for (VersionData v : toRemove) {
			assertTrue(v.getTimestamp() < newest);
		}

		// an interval of 0 keeps every version
		config.versionLastWeekInterval.setValue(0);
		policy = config.getVersionRetentionPolicy();
		policy.initCalculater(now);
		assertTrue(policy.getVersionsToRemove(fh).isEmpty());

		// a single version is never pruned
		assertTrue(policy.getVersionsToRemove(history(now.getTime(), 1, HOUR)).isEmpty());
	}
}
