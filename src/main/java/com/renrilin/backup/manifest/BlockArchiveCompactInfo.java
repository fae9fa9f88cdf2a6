/*
 * Immutable pair of counts produced by BlockArchive.getCompactInfo: live records and removed
 * records awaiting compaction. The scrap ratio is derived from them.
 */
package com.renrilin.backup.manifest;

import com.renrilin.utils.MathUtils;

public class BlockArchiveCompactInfo {

    private final long numNonRemoved;
    private final long numToCompact;

    public BlockArchiveCompactInfo(long numNonRemoved, long numToCompact) {
        super();
        this.numNonRemoved = numNonRemoved;
        this.numToCompact = numToCompact;
    }

    public long getNumNonRemoved() {
        return numNonRemoved;
    }

    public long getNumToCompact() {
        return numToCompact;
    }

    /**
     * @return The percent of blocks that need to be compacted
     */
    public double getPercentScrap() {
        // The denominator leaves out removed records already in state -3, so records that are
        // already compacted do not dilute the ratio.
        return MathUtils.getRatio(numToCompact, numNonRemoved + numToCompact);
    }

    public String toString() {
        return "BlockArchiveCompactInfo [numNonRemoved=" + numNonRemoved + ", numToCompact=" + numToCompact + ", %scrap=" + getPercentScrap() + "]";
    }
}
