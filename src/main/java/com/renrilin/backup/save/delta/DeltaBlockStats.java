/*
 * Counts the blocks of a file or a session in three kinds, new, existing and duplicate, each as a
 * block count plus a byte total. Every method except toString synchronizes on the instance, so one
 * object can be filled by several threads. add merges another object's totals into this one, and
 * reset zeroes them all for reuse.
 */
package com.renrilin.backup.save.delta;

import java.io.Serializable;

/**
 * How the blocks of a file (or a backup session) were found: new, the same as the previous
 * version's, or already in the archive from elsewhere (de-duplicated).
 */
public class DeltaBlockStats implements Serializable {

    private static final long serialVersionUID = 5116385390658286497L;

    /**
     * Block counts are int while byte totals are long, since bytes grow far faster.
     */
    private int numNewBlocks;
    private long numNewBytes;
    private int numExistingBlocks;
    private long numExistingBytes;
    private int numDuplicateBlocks;
    private long numDuplicateBytes;

    public synchronized void addNewBlock(long numBytes) {
        numNewBlocks++;
        numNewBytes += numBytes;
    }

    public synchronized void addExistingBlock(long numBytes) {
        numExistingBlocks++;
        numExistingBytes += numBytes;
    }

    public synchronized void addDuplicateBlock(long numBytes) {
        numDuplicateBlocks++;
        numDuplicateBytes += numBytes;
    }

    /**
     * Only this object's lock is held while other's fields are read; merging an object into itself
     * doubles every count.
     */
    public synchronized void add(DeltaBlockStats other) {
        numNewBlocks += other.numNewBlocks;
        numNewBytes += other.numNewBytes;
        numExistingBlocks += other.numExistingBlocks;
        numExistingBytes += other.numExistingBytes;
        numDuplicateBlocks += other.numDuplicateBlocks;
        numDuplicateBytes += other.numDuplicateBytes;
    }

    public synchronized void reset() {
        numNewBlocks = 0;
        numNewBytes = 0;
        numExistingBlocks = 0;
        numExistingBytes = 0;
        numDuplicateBlocks = 0;
        numDuplicateBytes = 0;
    }

    /** For the backup files log, e.g. "new=3/12288 existing=1/4096 dup=0/0". */
    public synchronized String toOutputString() {
        return "new=" + numNewBlocks + "/" + numNewBytes + " existing=" + numExistingBlocks + "/" + numExistingBytes + " dup="
                + numDuplicateBlocks + "/" + numDuplicateBytes;
    }

    @Override
    public String toString() {
        return "DeltaBlockStats[" + toOutputString() + "]";
    }
}
