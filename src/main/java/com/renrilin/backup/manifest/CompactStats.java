/*
 * Holds the counters of one compaction run over an archive's block data. They are set together in
 * the constructor, then advanced by the append methods as blocks are processed and read back by
 * the getters. Only numBlocksCompleted and numBlocksToCompact can be zeroed again; the other
 * totals only grow through their append methods. getScrapPercent turns the to-compact count into a
 * display percentage of all blocks. Instances are Serializable, so the field set is part of the
 * serialized form.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Progress and result of compacting an archive's block data files (removing the bytes of removed blocks).
 */
public class CompactStats implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable while the fields remain compatible; change
     * it only when old serialized data is meant to be rejected.
     */
    private static final long serialVersionUID = 4309468212361617297L;

    private long lastCompactTimestamp;
    private long numBlocks;
    private long numBlocksCompleted;
    private long numBlocksToCompact;
    private long numBlocksCompacted;
    private long numBlocksFailedChecksum;
    private long bytesRemoved;
    private long totalBytes;
    private long currentInitialBlockNumber;
    /**
     * Not a constructor argument, so it stays 0.0 until setScrapPercentAllowed is called; within
     * this class it is only stored and printed, and no method compares against it.
     */
    private double scrapPercentAllowed;

    public CompactStats(long lastCompactTimestamp, long numBlocks, long numBlocksCompleted, long numBlocksToCompact,
            long numBlocksCompacted, long numBlocksFailedChecksum, long bytesRemoved, long totalBytes, long currentInitialBlockNumber) {
        this.lastCompactTimestamp = lastCompactTimestamp;
        this.numBlocks = numBlocks;
        this.numBlocksCompleted = numBlocksCompleted;
        this.numBlocksToCompact = numBlocksToCompact;
        this.numBlocksCompacted = numBlocksCompacted;
        this.numBlocksFailedChecksum = numBlocksFailedChecksum;
        this.bytesRemoved = bytesRemoved;
        this.totalBytes = totalBytes;
        this.currentInitialBlockNumber = currentInitialBlockNumber;
    }

    public long getLastCompactTimestamp() {
        return lastCompactTimestamp;
    }

    /**
     * Takes no argument: it always stamps the current wall-clock time in milliseconds since the
     * epoch, so a caller can't record any other time.
     */
    public void setLastCompactTimestamp() {
        this.lastCompactTimestamp = System.currentTimeMillis();
    }

    public long getNumBlocks() {
        return numBlocks;
    }

    public void setNumBlocks(long numBlocks) {
        this.numBlocks = numBlocks;
    }

    public long getNumBlocksCompleted() {
        return numBlocksCompleted;
    }

    /**
     * Adds n as given; nothing checks that n is positive, that the total stays within numBlocks,
     * or for overflow.
     */
    public void appendNumBlocksCompleted(long n) {
        this.numBlocksCompleted += n;
    }

    /**
     * Only this counter and numBlocksToCompact have a reset; the compacted, failed-checksum and
     * bytes-removed totals can only be added to.
     */
    public void resetNumBlocksCompleted() {
        this.numBlocksCompleted = 0;
    }

    public long getNumBlocksToCompact() {
        return numBlocksToCompact;
    }

    public void appendNumBlocksToCompact(long n) {
        this.numBlocksToCompact += n;
    }

    public void resetNumBlocksToCompact() {
        this.numBlocksToCompact = 0;
    }

    public long getNumBlocksCompacted() {
        return numBlocksCompacted;
    }

    public void appendNumBlocksCompacted(long n) {
        this.numBlocksCompacted += n;
    }

    public long getNumBlocksFailedChecksum() {
        return numBlocksFailedChecksum;
    }

    public void appendNumBlocksFailedChecksum(long n) {
        this.numBlocksFailedChecksum += n;
    }

    public long getBytesRemoved() {
        return bytesRemoved;
    }

    public void appendBytesRemoved(long n) {
        this.bytesRemoved += n;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCurrentInitialBlockNumber() {
        return currentInitialBlockNumber;
    }

    public void setCurrentInitialBlockNumber(long currentInitialBlockNumber) {
        this.currentInitialBlockNumber = currentInitialBlockNumber;
    }

    public void setScrapPercentAllowed(double scrapPercentAllowed) {
        this.scrapPercentAllowed = scrapPercentAllowed;
    }

    /**
     * The part of the blocks that is removed but not compacted out yet, e.g. "12.5%".
     */
    public String getScrapPercent() {
        // With numBlocks 0 the ratio is 0 rather than a division by zero. Example: 25 blocks to
        // compact out of 200 gives 0.125.
        double ratio = numBlocks > 0 ? (double) numBlocksToCompact / numBlocks : 0;
        // The percent pattern multiplies by 100 and keeps one decimal, so 0.125 prints as 12.5%
        // and 0.0004 as 0.0%; the decimal separator follows the default locale.
        return new DecimalFormat("0.0%").format(ratio);
    }

    @Override
    public String toString() {
        return "CompactStats[lastCompactTimestamp=" + lastCompactTimestamp + ", numBlocks=" + numBlocks + ", numBlocksCompleted="
                + numBlocksCompleted + ", numBlocksToCompact=" + numBlocksToCompact + ", numBlocksCompacted=" + numBlocksCompacted
                + ", numBlocksFailedChecksum=" + numBlocksFailedChecksum + ", bytesRemoved=" + bytesRemoved + ", totalBytes="
                + totalBytes + ", currentInitialBlockNumber=" + currentInitialBlockNumber + ", scrapPercentAllowed="
                + scrapPercentAllowed + "]";
    }
}
