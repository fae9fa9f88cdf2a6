package com.renrilin.backup.save;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.text.DecimalFormat;

public class BackupServerStats
		extends BackupStats {

	private static final long serialVersionUID = -1816965517416366538L;

	private static final Logger log = LoggerFactory.getLogger(BackupServerStats.class.getName());

	private long dataSize;
	private boolean scanning;
	private int numFilesScanned;
	private long numBytesScanned;
	private int numRemainingFilesToBackup;
	private long numRemainingSourceBytes;
	private long estimatedFreeSpace = -1; // value not provided yet
	private long minimumFreeSpace = -1; // value not provided yet
	private long numSourceBytesReceived;
	private final Duration receiveDuration = new Duration();

	public BackupServerStats(long sourceId, long targetId) {
		super(sourceId, targetId, false);
	}

	@Override
	public void reset() {
		// Only dataSize is cleared beyond the superclass reset; scan counts, remaining counts and
		// free-space values keep their values.
		super.reset();
		this.dataSize = 0;
	}

	@Override
	public void resetBackupRunStats() {
		super.resetBackupRunStats();
		// The receive time is per backup run, so it restarts here with the other run statistics.
		this.receiveDuration.reset();
	}

	public long getDataSize() {
		return this.dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public boolean isScanning() {
		return this.scanning;
	}

	public void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	public int getNumFilesScanned() {
		return this.numFilesScanned;
	}

	public void setNumFilesScanned(int numFilesScanned) {
		this.numFilesScanned = numFilesScanned;
	}

	public long getNumBytesScanned() {
		return this.numBytesScanned;
	}

	public void setNumBytesScanned(long numBytesScanned) {
		this.numBytesScanned = numBytesScanned;
	}

	public int getNumRemainingFilesToBackup() {
		return this.numRemainingFilesToBackup;
	}

	public void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
		this.numRemainingFilesToBackup = numRemainingFilesToBackup;
		if (this.numRemainingFilesToBackup < 0) {
			this.numRemainingFilesToBackup = 0;
		}
	}

	public void adjustNumRemainingFilesToBackup(int adjustment) {
		this.numRemainingFilesToBackup += adjustment;
		if (this.numRemainingFilesToBackup < 0) {
			this.numRemainingFilesToBackup = 0;
		}
	}

	public long getNumRemainingSourceBytes() {
		return this.numRemainingSourceBytes;
	}

	public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
		this.numRemainingSourceBytes = numRemainingSourceBytes;
		// reset the received byte count
		this.numSourceBytesReceived = 0;
		// The clamp runs after the received count is zeroed, so a negative argument still zeroes
		// received bytes and then stores 0.
		if (this.numRemainingSourceBytes < 0) {
			this.numRemainingSourceBytes = 0;
		}
	}

	public void adjustNumRemainingSourceBytes(long adjustment) {
		this.numRemainingSourceBytes += adjustment;
		if (this.numRemainingSourceBytes < 0) {
			this.numRemainingSourceBytes = 0;
		}
	}

	public void adjustNumSourceBytesReceived(long adjustment) {
		this.numSourceBytesReceived += adjustment;
	}

	protected long getNumSourceBytesReceived() {
		return this.numSourceBytesReceived;
	}

	/**
	 * Example: remaining 1000 and received 300 gives 700; a received count of -50 is ignored and
	 * gives 1000; received 1200 gives -200, since the result itself is not clamped.
	 */
	public long getNumRemainingSourceBytesAdjustedWithTodo() {
		long todoCompletedBytes = 0;
		// only subtract a positive received byte count
		if (this.numSourceBytesReceived > 0) {
			todoCompletedBytes = this.numSourceBytesReceived;
		}
		return getNumRemainingSourceBytes() - todoCompletedBytes;
	}

	/**
	 * @param includeTodo
	 *            Should the todo list bytes be included in the eta
	 * @return the estimated duration till finish based on the current session completed rate
	 */
	public double getEstimatedTimeRemaining(boolean includeTodo) {
		// The byte count is divided by the session completed rate from the superclass, so the
		// estimate follows the current session's speed.
		final long numSourceBytes = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo()
				: getNumRemainingSourceBytes();
		return MathUtils.getDuration(numSourceBytes, getSessionCompletedRateInBytesPerSec());
	}

	public double getCompletionRatio() {
		return getCompletionRatio(true);
	}

	public double getCompletionRatio(boolean includeTodo) {
		final long rem = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
		// Example: scanned 1000 and remaining 250 gives top 750 and ratio 0.75.
		final long top = this.numBytesScanned - rem;
		final long bottom = this.numBytesScanned;
		if (top > bottom) {
			return 1;
		}
		return MathUtils.getRatio(top, bottom);
	}

	public String getPercentCompleteText(boolean includeTodo) {
		final DecimalFormat formatter = new DecimalFormat("0.00%");
		return formatter.format(getCompletionRatio(includeTodo));
	}

	@Override
	public void incrementSessionActualBytesSent(long increment) {
		super.incrementSessionActualBytesSent(increment);
		// log progress when the progress interval has expired
		final boolean expired = super.adjustProgress(increment);
		if (expired) {
			log.info("BS:: " + toProgressString());
		}
	}

	public long getEstimatedFreeSpace() {
		return this.estimatedFreeSpace;
	}

	public void setEstimatedFreeSpace(long estimatedFreeSpace) {
		this.estimatedFreeSpace = estimatedFreeSpace;
	}

	/**
	 * Only a value of 0 or more is adjusted; for example 100 adjusted by -150 becomes -50, and
	 * later adjustments then leave it unchanged.
	 */
	public void adjustEstimatedFreeSpace(long adjustment) {
		// only adjust if a value has been provided
		if (this.estimatedFreeSpace > -1) {
			this.estimatedFreeSpace += adjustment;
		}
	}

	public long getMinimumFreeSpace() {
		return this.minimumFreeSpace;
	}

	public void setMinimumFreeSpace(long minimumFreeSpace) {
		this.minimumFreeSpace = minimumFreeSpace;
	}

	public Duration getReceiveDuration() {
		return this.receiveDuration;
	}

	@Override
	public String toProgressString(Long backupSetId) {
		// the backup set id is ignored
		return toProgressString();
	}

	public String toProgressString() {
		final DecimalFormat per = new DecimalFormat("0.0%");
		final StringBuilder b = new StringBuilder();
		b.append(super.toProgressString(this.scanning, this.numFilesScanned, this.numBytesScanned,
				this.numRemainingFilesToBackup, this.numRemainingSourceBytes, getEstimatedTimeRemaining(true),
				getReceiveRateInBytesPerSec()));
		b.append(", rcv duration = ").append(this.receiveDuration);
		// Receive busy is the share of the session's elapsed time spent receiving; 2000 ms of 8000
		// ms prints 25.0%.
		final long processingTime = this.receiveDuration.getTime();
		final long totalTime = getSessionStopwatch().getElapsed();
		b.append(" , rcv busy = ").append(per.format(MathUtils.getRatio(processingTime, totalTime)));
		b.append(')');
		return b.toString();
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append(", dataSize=").append(this.dataSize);
		// Overhead is the manifest size minus the data size, computed when the string is built
		// rather than stored.
		b.append(", overhead=").append(getManifestSize() - this.dataSize);
		b.append(", estimatedFreeSpace=").append(this.estimatedFreeSpace);
		b.append(", minimumFreeSpace=").append(this.minimumFreeSpace);
		b.append(", receiveDuration=").append(this.receiveDuration);
		b.append(']');
		return b.toString();
	}
}
