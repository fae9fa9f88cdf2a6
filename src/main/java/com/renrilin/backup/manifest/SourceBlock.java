/*
 * Describes one source block entry in the source block manifest: its length, weak checksum, MD5
 * strong checksum and a type byte, with the block number, position and state kept by the base
 * record. Blocks are built either fresh, with block number -1 and state 0, or from values read
 * back from the manifest. A block counts as removed when the base record is flagged or its number
 * is REMOVED_BLOCK_NUMBER. toBMFRecordString gives a comma-separated line whose column order
 * matches the header that SourceBlockManifest.dumpHeader writes.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.IOException;

/**
 * A source block as recorded in the source block manifest.
 */

public class SourceBlock extends BlockRecord {
    /**
     * Block Number value to indicate a block has been marked as removed.
     */
    public static final long REMOVED_BLOCK_NUMBER = -2;

    public static final int DATA_SIZE = 34;

    private final int sourceLength;
    private final int sourceWeakChecksum;
    private final MD5Value sourceStrongChecksum;
    
    /**
     * Starts at -1, the value both public constructors pass when no type is known, and setType can
     * change it after construction.
     */
    private byte type = (byte) -1;
    
    protected SourceBlock(
        long blockNumber,
        long bdfPosition,
        byte state,
        int sourceLength,
        int sourceWeakChecksum,
        MD5Value sourceStrongChecksum,
        byte type
    ) {
        super(blockNumber, bdfPosition, state);
        this.sourceLength = sourceLength;
        this.sourceWeakChecksum = sourceWeakChecksum;
        this.sourceStrongChecksum = sourceStrongChecksum;
        this.type = type;
    }

    // for adding a new block to the BMF
    public SourceBlock(
        int sourceLength,
        int sourceWeakChecksum,
        MD5Value sourceStrongChecksum
    ) {
        // A new block has no block number yet, so it passes -1, with state 0 and type -1; the
        // chained constructor then adds bdfPosition -1.
        this(-1, sourceLength, sourceWeakChecksum, sourceStrongChecksum, (byte) 0, (byte) -1);
    }

    /**
     * Used to create a SourceBlock when reading from the BMF.
     */
    public SourceBlock(
        long blockNumber,
        int sourceLength,
        int sourceWeakChecksum,
        MD5Value sourceStrongChecksum,
        byte state,
        byte type
    ) {
        // Records read from the manifest carry no position here, so bdfPosition is fixed at -1.
        this(blockNumber, -1, state, sourceLength, sourceWeakChecksum, sourceStrongChecksum, type);
    }

    @Override
    public boolean isRemoved() {
        // Either test is enough: the flag set through removed(), or a block number equal to -2.
        return super.isRemoved() || getBlockNumber() == REMOVED_BLOCK_NUMBER;
    }

    public int getSourceLength() {
        return sourceLength;
    }

    public int getSourceWeakChecksum() {
        return sourceWeakChecksum;
    }

    public MD5Value getSourceStrongChecksum() {
        return sourceStrongChecksum;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Builds the entry that stands for a removed block at the given number, with zero length and
     * checksum, the MD5Value.NULL strong checksum, state -2 and type -1.
     */
    public static SourceBlock newRemovedBlock(long blockNumber) throws IOException {
        SourceBlock block = new SourceBlock(
            blockNumber, 
            0, 
            0, 
            new MD5Value(MD5Value.NULL), 
            (byte) -2,
            (byte) -1
        );
        // Sets the base removed flag as well, so isRemoved holds through both tests, not only
        // through the state byte.
        block.removed();
        return block;
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SourceBlock[");
        b.append(super.toString());
        b.append(", sourceLength = ").append(sourceLength);
        b.append(", sourceWeakChecksum = ").append(sourceWeakChecksum);
        b.append(", sourceStrongChecksum = ").append(sourceStrongChecksum);
        b.append(", type = ").append(type);
        b.append("]");
        return b.toString();
    }
    
    @Override
    public String toBMFRecordString() {
        StringBuilder b = new StringBuilder();
        // Columns run blockNumber, sourceLength, sourceWeak, MD5, state, type, the same order as
        // the dump header in SourceBlockManifest.
        b.append(this.getBlockNumber());
        b.append(",").append(sourceLength);
        b.append(",").append(sourceWeakChecksum);
        b.append(",").append(sourceStrongChecksum);
        b.append(",").append(getState());
        b.append(",").append(type);
        return b.toString();
    }

}
