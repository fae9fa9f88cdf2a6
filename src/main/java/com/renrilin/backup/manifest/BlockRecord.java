package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * Class representing blocks within the manifest. Contains all the metadata for a given block
 * entry.
 */
public class BlockRecord {
    /**
     * Shares -1 with POSITION_UNSPECIFIED. exists() is true only for block numbers of 0 or more.
     */
    protected static final long DOES_NOT_EXIST = -1L;
    public static final long POSITION_UNSPECIFIED = -1L;
    public static final long POSITION_REMOVED = -2L;

    /**
     * State constants.
     */
    public interface State {
        /**
         * 1 : Unreferenced - keep = true (Reference never came back to zero)
         */
        byte KEEP_1 = 1;
        /**
         * 2 : Unreferenced - keep = true (Reference came back to zero but we're keeping the block per keepOldData configuration)
         */
        byte KEEP_2 = 2;
        /**
         * 0 : Unreferenced - keep = false (Reference came back to 0)
         */
        byte DEFAULT = 0;

        byte REMOVED = -2;

        /**
         * Below REMOVED, so isRemoved() is also true for compacted records.
         */
        byte COMPACTED = -3;
    }

    private long blockNumber = DOES_NOT_EXIST;
    private long bdfPosition = DOES_NOT_EXIST;
    private byte state = State.DEFAULT;

    public BlockRecord(long blockNumber, long bdfPosition, byte state) {
        this.blockNumber = blockNumber;
        this.bdfPosition = bdfPosition;
        this.state = state;
    }

    public boolean exists() {
        return blockNumber > DOES_NOT_EXIST;
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
    }

    public boolean isRemoved() {
        // We include the bdfPosition check to support old BMF format
        return state <= State.REMOVED || bdfPosition == POSITION_REMOVED;
    }

    public long getBdfPosition() {
        return bdfPosition;
    }

    /**
     * Negative positions are rejected here, so POSITION_REMOVED can only come from the
     * constructor, newRemovedBlock or removed().
     */
    public final void setBdfPosition(long bdfPosition) {
        if (bdfPosition < 0) {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=" + bdfPosition);
        }
        this.bdfPosition = bdfPosition;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * Sets both markers so that either check in isRemoved() sees the record as removed.
     */
    public void removed() {
        state = BlockRecord.State.REMOVED;
        bdfPosition = POSITION_REMOVED;
    }

    public static boolean isKeepState(byte state) {
        return state == State.KEEP_1 || state == State.KEEP_2;
    }

    public static BlockRecord newRemovedBlock(long blockNumber) throws IOException {
        return new BlockRecord(blockNumber, POSITION_REMOVED, BlockRecord.State.REMOVED);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockRecord[");
        buffer.append("blockNumber = ").append(blockNumber);
        buffer.append(", bdfPosition = ").append(bdfPosition);
        buffer.append(", state = ").append(state);
        buffer.append(", isRemoved = ").append(isRemoved());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Comma-separated blockNumber, bdfPosition, state.
     */
    public String toBMFRecordString() {
        StringBuilder b = new StringBuilder();
        b.append(blockNumber);
        b.append(",").append(bdfPosition);
        b.append(",").append(state);
        return b.toString();
    }
}
