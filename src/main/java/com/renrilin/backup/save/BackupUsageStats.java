/*
 * Summarizes one backup session between a source and a target, for sending to the ArchiveServer,
 * and converts it to and from a binary buffer and a delimited token string. The ByteBuffer
 * constructor reads the same field order that toBytes writes, after the base class part. Per-set
 * statistics live in one id-keyed map that is guarded by its own monitor. setBackupSetStats feeds
 * that map and also recomputes totals such as scanned bytes and next backup time in the base
 * class. The constructor from BackupClientStats, the ByteBuffer constructor and
 * setBackupSetStatsFromTokens each fill the map.
 */
package com.renrilin.backup.save;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * BackupUsageStats contains information about a backup sent to the ArchiveServer.
 */
public class BackupUsageStats extends ABackupUsageStats {

	private static final long serialVersionUID = 1406592059835868328L;

	private static final Logger log = LoggerFactory.getLogger(BackupUsageStats.class.getName());

	/**
	 * Fixed part of the buffer size used by toBytes; each backup set adds 98 bytes on top of it.
	 */
	private static final int USAGE_DATA_LEN = 128;
	// version 1 of the list of backup sets stats
	public static final short BACKUP_SETS_TOKEN_VERSION = 1;

	/**
	 * Used both to join set tokens and, inside a regex character class, to split them, where the
	 * pipe is taken literally.
	 */
	private static final String SET_DELIM = "|";

	/**
	 * Copied from the client stats' session source bytes completed.
	 */
	private long sessionSourceBytesCompleted;

	/**
	 * Kept as a double; the AsInt accessors scale it by 100 to move it as an integer.
	 */
	private double sessionSendRate;

	private double sessionCompletedRate;

	/**
	 * Filled from the client's remote manifest size.
	 */
	private long archiveBytes;

	/**
	 * Whether some backup activity took place during this session.
	 */
	private boolean backupActivity;

	/**
	 * Whether the backup system was started during this session.
	 */
	private boolean backupSystemStarted;

	/**
	 * Keyed by backup set id, so a set with a repeated id replaces the earlier entry; access
	 * synchronizes on this map.
	 */
	private final HashMap<Long, BackupSetStats> backupSetStats = new HashMap<Long, BackupSetStats>();

	public BackupUsageStats(long sourceId, long targetId) {
		super(sourceId, targetId);
	}

	/**
	 * Routes the sets through setBackupSetStats so the base class totals are computed along with
	 * the map entries.
	 */
	public BackupUsageStats(BackupClientStats backupClientStats, boolean backupActivity, boolean backupSystemStarted) {
		super(backupClientStats.getSourceId(), backupClientStats.getTargetId());
		Collection<BackupSetStats> setStats = new ArrayList<BackupSetStats>(backupClientStats.getAllFileTodoStats());
		setBackupSetStats(setStats);
		this.sessionSourceBytesCompleted = backupClientStats.getSessionSourceBytesCompleted();
		this.sessionSendRate = backupClientStats.getSendRateInBytesPerSec();
		this.sessionCompletedRate = backupClientStats.getSessionCompletedRateInBytesPerSec();
		this.archiveBytes = backupClientStats.getRemoteManifestSize();
		this.backupActivity = backupActivity;
		this.backupSystemStarted = backupSystemStarted;
	}

	/**
	 * Field order must match toBytes exactly, or every later value is read from the wrong offset.
	 */
	public BackupUsageStats(ByteBuffer buf) {
		super(buf);
		this.sessionSourceBytesCompleted = buf.getLong();
		this.sessionSendRate = buf.getDouble();
		this.sessionCompletedRate = buf.getDouble();
		this.archiveBytes = buf.getLong();
		this.backupActivity = com.renrilin.io.Byte.toBoolean(buf.get());
		this.backupSystemStarted = com.renrilin.io.Byte.toBoolean(buf.get());

		// Count prefix written by toBytes; each set then parses itself from the buffer in turn.
		int numSets = buf.getInt();
		for (int i = 0; i < numSets; i++) {
			BackupSetStats setStat = new BackupSetStats(buf);
			this.backupSetStats.put(setStat.getBackupSetId(), setStat);
		}
	}

	public long getSessionSourceBytesCompleted() {
		return sessionSourceBytesCompleted;
	}

	public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
		this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
	}

	public double getSessionSendRate() {
		return sessionSendRate;
	}

	public void setSessionSendRate(double sessionSendRate) {
		this.sessionSendRate = sessionSendRate;
	}

	/**
	 * The cast truncates rather than rounds, so 0.669 gives 66.
	 */
	public int getSessionSendRateAsInt() {
		// Convert 0.66304532 to 66
		return (int) (100.0 * getSessionSendRate());
	}

	public void setSessionSendRateFromInt(int rateAsInt) {
		// Convert 66 to 0.66
		setSessionSendRate(MathUtils.getRatio(rateAsInt, 100.0));
	}

	public double getSessionCompletedRate() {
		return sessionCompletedRate;
	}

	public void setSessionCompletedRate(double sessionCompletedRate) {
		this.sessionCompletedRate = sessionCompletedRate;
	}

	public int getSessionCompletedRateAsInt() {
		// Convert 0.66304532 to 66
		return (int) (100.0 * getSessionCompletedRate());
	}

	public void setSessionCompletedRateFromInt(int sessionCompletedRateAsInt) {
		// Convert 66 to 0.66
		setSessionCompletedRate(MathUtils.getRatio(sessionCompletedRateAsInt, 100.0));
	}

	public long getArchiveBytes() {
		return archiveBytes;
	}

	public void setArchiveBytes(long archiveBytes) {
		this.archiveBytes = archiveBytes;
	}

	public boolean isBackupActivity() {
		return backupActivity;
	}

	public boolean isBackupSystemStarted() {
		return backupSystemStarted;
	}

	/**
	 * Returns null when no set with that id is held.
	 */
	public BackupSetStats getBackupSetStats(Long backupSetId) {
		synchronized (backupSetStats) {
			return backupSetStats.get(backupSetId);
		}
	}

	public int getNumBackupSetStats() {
		return backupSetStats.size();
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock while the map changes.
	 */
	public List<BackupSetStats> getBackupSetStats() {
		synchronized (backupSetStats) {
			return new ArrayList<BackupSetStats>(backupSetStats.values());
		}
	}

	/*
	 * Incorporates the Collection of BackupSetStats into this stats object. Adds the sets to the backupSetStats hash and
	 * aggregates set data totals.
	 */
	public void setBackupSetStats(Collection<BackupSetStats> backupSetStats) {
		// These defaults are what the base class receives when the collection is empty: -1 for
		// times, 0 for counts, false for flags.
		long nextBackupTimestamp = -1;
		long lastBackupTimestamp = -1;
		long lastCompletedBackupTimestamp = -1;
		boolean scanning = false;
		int numFilesScanned = 0;
		long numBytesScanned = 0;
		int numRemainingFilesToBackup = 0;
		long numRemainingSourceBytes = 0;
		int numRetries = 0;
		boolean fileCheck = false;
		int numScheduledFiles = 0;
		long numScheduledBytes = 0;
		long nextScheduledTime = -1;

		// Sets are added to the map and never removed, but the totals below cover only the sets in
		// this call.
		for (BackupSetStats bsStats : backupSetStats) {
			synchronized (this.backupSetStats) {
				this.backupSetStats.put(bsStats.getBackupSetId(), bsStats);
			}

			long tmpNext = bsStats.getNextBackupTimestamp();
			// Minimum across sets, where any non-positive current value counts as unset and is
			// replaced, and a non-positive set value is skipped. Next times 500, 300 give 300;
			// 500, -1, 700 give 500.
			if (tmpNext > 0 && (nextBackupTimestamp <= 0 || tmpNext < nextBackupTimestamp)) {
				nextBackupTimestamp = tmpNext;
			}

			// Maximum across sets, where a non-positive current value is always replaced, even by
			// another non-positive one. Values 200, 100 give 200; 0 then 300 gives 300.
			long tmpLast = bsStats.getLastBackupTimestamp();
			if (lastBackupTimestamp <= 0 || tmpLast > lastBackupTimestamp) {
				lastBackupTimestamp = tmpLast;
			}

			long tmpLast2 = bsStats.getLastCompletedBackupTimestamp();
			if (lastCompletedBackupTimestamp <= 0 || tmpLast2 > lastCompletedBackupTimestamp) {
				lastCompletedBackupTimestamp = tmpLast2;
			}

			scanning |= bsStats.isScanning();
			numFilesScanned += bsStats.getNumFilesScanned();
			numBytesScanned += bsStats.getNumBytesScanned();
			numRemainingFilesToBackup += bsStats.getNumRemainingFilesToBackup();
			numRemainingSourceBytes += bsStats instanceof FileTodoStats ?
					((FileTodoStats) bsStats).getNumRemainingSourceBytesAdjustedWithTodo() : bsStats
							.getNumRemainingSourceBytes();
			numRetries += bsStats.getNumRetries();
			fileCheck |= bsStats.isFileCheck();
			numScheduledFiles += bsStats.getNumScheduledFiles();
			numScheduledBytes += bsStats.getNumScheduledBytes();

			long tmpSched = bsStats.getNextScheduledTime();
			if (tmpSched > 0 && (nextScheduledTime <= 0 || tmpSched < nextScheduledTime)) {
				nextScheduledTime = tmpSched;
			}
		}

		// Every total is written back even when unchanged, so the base class reflects only this
		// call's sets.
		setNextBackupTimestamp(nextBackupTimestamp);
		setLastBackupTimestamp(lastBackupTimestamp);
		setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
		setScanning(scanning);
		setNumFilesScanned(numFilesScanned);
		setNumBytesScanned(numBytesScanned);
		setNumRemainingFilesToBackup(numRemainingFilesToBackup);
		setNumRemainingSourceBytes(numRemainingSourceBytes);
		setNumRetries(numRetries);
		setFileCheck(fileCheck);
		setNumScheduledFiles(numScheduledFiles);
		setNumScheduledBytes(numScheduledBytes);
		setNextScheduledTime(nextScheduledTime);
	}

	/*
	 * Encodes all the BackupSetStats into a string. Will not return any of the aggregated data.
	 */
	public String backupSetStatsToTokens() {
		try {
			StringBuilder buf = new StringBuilder();
			// Order follows the map's iteration order, not set id order.
			List<BackupSetStats> sets = getBackupSetStats();
			for (Iterator<BackupSetStats> iterator = sets.iterator(); iterator.hasNext();) {
				BackupSetStats bsStats = iterator.next();
				buf.append(bsStats.toTokens());
				if (iterator.hasNext()) {
					// The delimiter goes only between entries, so one set gives no delimiter and
					// no sets give an empty string.
					buf.append(SET_DELIM);
				}
			}
			return buf.toString();
		} catch (Exception e) {
			// Any failure while encoding is logged and ends with an empty string.
			log.warn("Exception converting backup sets to tokens! " + e + ", " + this);
		}
		return "";
	}

	/*
	 * Accepts a token string and will populate this object with a backupSetStats collection those tokens represent.
	 */
	public void setBackupSetStatsFromTokens(String backupSetTokens) {
		try {
			if (!LangUtils.hasValue(backupSetTokens)) {
				return;
			}
			// Brackets make the pipe a literal character; outside a character class it would be
			// regex alternation.
			String[] setTokenArray = backupSetTokens.trim().split("[" + SET_DELIM + "]");
			List<BackupSetStats> backupSetStatsList = new ArrayList<BackupSetStats>();
			for (int i = 0; i < setTokenArray.length; i++) {
				// Empty pieces, such as the one between two adjacent delimiters, are skipped.
				if (LangUtils.hasValue(setTokenArray[i])) {
					BackupSetStats bsStat = new BackupSetStats(getSourceGuid(), getTargetGuid(), setTokenArray[i]);
					backupSetStatsList.add(bsStat);
				}
			}
			// If parsing throws earlier, this is never reached and the object keeps its previous
			// sets and totals.
			setBackupSetStats(backupSetStatsList);
		} catch (Exception e) {
			log.warn("Exception parsing backup sets from tokens! " + e + ", tokens=" + backupSetTokens + ", " + this);
		}
	}

	public byte[] backupSetsToBytes() {
		// Encode the num sets so the recipient knows how many sets to read.
		List<BackupSetStats> sets = getBackupSetStats();
		final int numSets = sets.size();

		// Four bytes for the count plus 98 per set.
		final ByteBuffer buf = ByteBuffer.allocate(4 + (numSets * 98));
		buf.putInt(numSets);
		for (BackupSetStats set : sets) {
			set.toBytes(buf);
		}
		buf.flip();

		// array() returns the whole backing array, so its length is the allocated size regardless
		// of the flip.
		return buf.array();
	}

	public byte[] toBytes() {
		List<BackupSetStats> sets = getBackupSetStats();
		final int numSets = sets.size();

		final ByteBuffer buf = ByteBuffer.allocate(USAGE_DATA_LEN + (numSets * 98));
		// Base fields come first, matching the order in which the ByteBuffer constructor reads
		// them.
		super.toBytes(buf);
		buf.putLong(sessionSourceBytesCompleted);
		buf.putDouble(sessionSendRate);
		buf.putDouble(sessionCompletedRate);
		buf.putLong(archiveBytes);
		buf.put(com.renrilin.io.Byte.fromBoolean(backupActivity));
		buf.put(com.renrilin.io.Byte.fromBoolean(backupSystemStarted));
		// The set count precedes the sets so the reader knows how many to parse.
		buf.putInt(numSets);
		for (BackupSetStats set : sets) {
			set.toBytes(buf);
		}
		buf.flip();

		return buf.array();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append(", sessionSourceBytesCompleted = ").append(sessionSourceBytesCompleted);
		b.append(", sessionSendRate = ").append(sessionSendRate);
		b.append(", sessionCompletedRate = ").append(sessionCompletedRate);
		b.append(", archiveBytes = ").append(archiveBytes);
		b.append(", backupActivity = ").append(backupActivity);
		b.append(", backupSystemStarted = ").append(backupSystemStarted);
		b.append("]");

		return b.toString();
	}

	interface BackupSetTokenVersion {
		short ONE = 1;
	}

}
