/*
 * Holds the backup counters and timestamps for one source and target pair and converts them to and
 * from a fixed binary record. toBytes writes the fields in a set order and the ByteBuffer
 * constructor reads them back in that same order, so the two must change together, along with
 * BASE_DATA_LEN. The setters and adjust methods keep the remaining-file, remaining-byte and retry
 * counts at zero or above. reset returns the timestamps to -1 and clears the to-do counts.
 */
package com.renrilin.backup.save;

import com.renrilin.lang.LongUtil;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;

public abstract class ABackupUsageStats implements Serializable {
    private static final long serialVersionUID = 2009839609141495502L;

    /**
     * Byte length of the record toBytes writes: nine longs (72), four ints (16) and two one-byte
     * booleans (2) make 90. Adding or dropping a field there means changing this value.
     */
    protected static final int BASE_DATA_LEN = 90;

    private long sourceGuid;
    private long targetGuid;

    /**
     * -1 marks a timestamp that is not set; tod prints it as the raw number instead of a date.
     */
    private long nextBackupTimestamp = -1;
    private long lastBackupTimestamp = -1;
    private long lastCompletedBackupTimestamp = -1;

    private boolean scanning;

    private int numFilesScanned;
    private long numBytesScanned;

    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    private int numRetries;

    private boolean fileCheck;

    private int numScheduledFiles;
    private long numScheduledBytes;

    private long nextScheduledTime = -1;

    public ABackupUsageStats(final long sourceGuid, final long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    /**
     * Reads the record in exactly the order toBytes writes it, starting at the buffer's current
     * position and advancing it by 90 bytes. Timestamps are read through LongUtil.fromAge against
     * the current clock, pairing with the LongUtil.toAge conversion in toBytes.
     */
    public ABackupUsageStats(ByteBuffer dataBuffer) {
        long now = System.currentTimeMillis();

        sourceGuid = dataBuffer.getLong();
        targetGuid = dataBuffer.getLong();
        nextBackupTimestamp = LongUtil.fromAge(now, dataBuffer.getLong());
        lastBackupTimestamp = LongUtil.fromAge(now, dataBuffer.getLong());
        lastCompletedBackupTimestamp = LongUtil.fromAge(now, dataBuffer.getLong());
        // Each boolean field takes one byte in the record.
        scanning = com.renrilin.io.Byte.toBoolean(dataBuffer.get());
        numFilesScanned = dataBuffer.getInt();
        numBytesScanned = dataBuffer.getLong();
        numRemainingFilesToBackup = dataBuffer.getInt();
        numRemainingSourceBytes = dataBuffer.getLong();
        numRetries = dataBuffer.getInt();
        fileCheck = com.renrilin.io.Byte.toBoolean(dataBuffer.get());
        numScheduledFiles = dataBuffer.getInt();
        numScheduledBytes = dataBuffer.getLong();
        nextScheduledTime = LongUtil.fromAge(now, dataBuffer.getLong());
    }

    /**
     * Also calls resetFileTodoStats. The scanned counts, the scanning and file-check flags, and
     * nextScheduledTime are left as they are.
     */
    public void reset() {
        nextBackupTimestamp = -1;
        lastBackupTimestamp = -1;
        lastCompletedBackupTimestamp = -1;

        resetFileTodoStats();
    }

    /**
     * Resets the remaining, scheduled and retry counts.
     */
    public void resetFileTodoStats() {
        // Zero passes through the clamping setters unchanged.
        setNumRemainingFilesToBackup(0);
        setNumRemainingSourceBytes(0);

        setNumScheduledFiles(0);
        setNumScheduledBytes(0);

        numRetries = 0;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    protected void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    protected void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    public void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    /**
     * True while either a scan or a file check is flagged; false only when both flags are off.
     */
    public boolean isFileUpdateActivity() {
        return isScanning() || isFileCheck();
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
    }

    public int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    /**
     * Negative input is stored as 0, so a caller passing -2 reads back 0.
     */
    public void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
        if (this.numRemainingFilesToBackup < 0) {
            this.numRemainingFilesToBackup = 0;
        }
    }

    /**
     * Adds a signed delta and floors the result at zero: 3 remaining adjusted by -5 leaves 0, not
     * -2. An int sum that wraps past Integer.MAX_VALUE turns negative and is likewise stored as 0.
     */
    public void adjustNumRemainingFilesToBackup(int amount) {
        numRemainingFilesToBackup += amount;
        if (numRemainingFilesToBackup < 0) {
            numRemainingFilesToBackup = 0;
        }
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
        if (this.numRemainingSourceBytes < 0) {
            this.numRemainingSourceBytes = 0;
        }
    }

    /**
     * Same floor-at-zero rule as the file count, applied to a long.
     */
    public void adjustNumRemainingSourceBytes(long amount) {
        numRemainingSourceBytes += amount;
        if (numRemainingSourceBytes < 0) {
            numRemainingSourceBytes = 0;
        }
    }

    public int getNumRetries() {
        return numRetries;
    }

    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
        if (this.numRetries < 0) {
            this.numRetries = 0;
        }
    }

    /**
     * Same floor at zero, so repeated negative adjustments cannot take retries below zero.
     */
    public void adjustNumRetries(int amount) {
        numRetries += amount;
        if (numRetries < 0) {
            numRetries = 0;
        }
    }

    public boolean isFileCheck() {
        return fileCheck;
    }

    public void setFileCheck(boolean fileCheck) {
        this.fileCheck = fileCheck;
    }

    public int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    /**
     * Unlike the remaining counts, the scheduled file and byte counts accept negative values as
     * given.
     */
    public void setNumScheduledFiles(int numScheduledFiles) {
        this.numScheduledFiles = numScheduledFiles;
    }

    public long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    public void setNumScheduledBytes(long numScheduledBytes) {
        this.numScheduledBytes = numScheduledBytes;
    }

    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    /**
     * Writes the 90-byte record at the buffer's position. The buffer needs at least that much room
     * left, or ByteBuffer throws BufferOverflowException. The field order here must match the read
     * order in the ByteBuffer constructor.
     */
    protected void toBytes(ByteBuffer dataBuffer) {
        long now = System.currentTimeMillis();

        dataBuffer.putLong(sourceGuid);
        dataBuffer.putLong(targetGuid);
        // Timestamps are passed through LongUtil.toAge against this call's clock; the constructor
        // reverses this with LongUtil.fromAge.
        dataBuffer.putLong(LongUtil.toAge(now, nextBackupTimestamp));
        dataBuffer.putLong(LongUtil.toAge(now, lastBackupTimestamp));
        dataBuffer.putLong(LongUtil.toAge(now, lastCompletedBackupTimestamp));
        dataBuffer.put(com.renrilin.io.Byte.fromBoolean(scanning));
        dataBuffer.putInt(numFilesScanned);
        dataBuffer.putLong(numBytesScanned);
        dataBuffer.putInt(numRemainingFilesToBackup);
        dataBuffer.putLong(numRemainingSourceBytes);
        dataBuffer.putInt(numRetries);
        dataBuffer.put(com.renrilin.io.Byte.fromBoolean(fileCheck));
        dataBuffer.putInt(numScheduledFiles);
        dataBuffer.putLong(numScheduledBytes);
        dataBuffer.putLong(LongUtil.toAge(now, nextScheduledTime));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Starts with the short class name, hashCode() and an open bracket; the text ends without
        // a closing bracket.
        b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        b.append("sourceGuid = ").append(sourceGuid);
        b.append(", targetGuid = ").append(targetGuid);
        b.append(", nextBackupTimestamp=").append(tod(nextBackupTimestamp));
        b.append(", lastBackupTimestamp=").append(tod(lastBackupTimestamp));
        b.append(", lastCompletedBackupTimestamp=").append(tod(lastCompletedBackupTimestamp));
        b.append(", scanning = ").append(scanning);
        b.append(", numFilesScanned = ").append(numFilesScanned);
        b.append(", numBytesScanned = ").append(numBytesScanned);
        b.append(", numRemainingFiles = ").append(numRemainingFilesToBackup);
        b.append(", numRemainingBytes = ").append(numRemainingSourceBytes);
        b.append(", numRetries = ").append(numRetries);
        b.append(", fileCheck = ").append(fileCheck);
        b.append(", numScheduledFiles = ").append(numScheduledFiles);
        b.append(", numScheduledBytes = ").append(numScheduledBytes);
        b.append(", nextScheduledTime = ").append(tod(nextScheduledTime));

        return b.toString();
    }

    /**
     * Renders positive values as a Date and anything else, such as the -1 default or 0, as the
     * plain number.
     */
    protected static String tod(final long value) {
        return String.valueOf(value > 0 ? new Date(value) : value);
    }
}
