package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import gnu.trove.list.array.TLongArrayList;

/**
 * What a file was cut into: its block numbers in order, the checksum of the whole file and the
 * checksum of its block checksums.
 */
public class DeltaBlockResult {

    private final TLongArrayList blockNumbers;
    private final MD5Value sourceFileChecksum;
    private final MD5Value sourceBlocksChecksum;
    private final DeltaBlockStats deltaStats;

    public DeltaBlockResult(TLongArrayList blockNumbers, MD5Value sourceFileChecksum, MD5Value sourceBlocksChecksum,
            DeltaBlockStats deltaStats) {
        this.blockNumbers = blockNumbers;
        this.sourceFileChecksum = sourceFileChecksum;
        this.sourceBlocksChecksum = sourceBlocksChecksum;
        this.deltaStats = deltaStats;
    }

    public TLongArrayList getBlockNumbers() {
        return blockNumbers;
    }

    public MD5Value getSourceFileChecksum() {
        return sourceFileChecksum;
    }

    public MD5Value getSourceBlocksChecksum() {
        return sourceBlocksChecksum;
    }

    public DeltaBlockStats getDeltaStats() {
        return deltaStats;
    }
}
