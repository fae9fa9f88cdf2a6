/*
 * Records the removal of a block, identified by a long number, as a fixed-length transaction.
 * Transaction.toByteBuffer writes the shared header and then calls the toByteBuffer(ByteBuffer)
 * override here, which appends the block number and four zero filler bytes. The ByteBuffer
 * constructor reverses this: the superclass reads the header, then this class reads the long and
 * skips the filler. Both sides must therefore keep the same field order.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class BlockRemoved extends Transaction implements Comparable<BlockRemoved> {
    private static final long serialVersionUID = -4677836487076092061L;

    public static final byte TYPE = 5;
    private static final int FILLER_SIZE = 4;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    private final long blockNumber;

    public BlockRemoved(long timestamp, long blockNumber) {
        // No file is involved, so the header's file id slot carries FileId.NULL_ID.
        super(timestamp, FileId.NULL_ID);
        this.blockNumber = blockNumber;
    }

    public BlockRemoved(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public BlockRemoved(ByteBuffer buf) {
        super(buf);
        blockNumber = buf.getLong();
        int pos = buf.position();
        // Skipping the filler leaves the buffer just past this record, so a following read on the
        // same buffer starts at the next record's first byte.
        buf.position(pos + FILLER_SIZE);
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    public int compareTo(BlockRemoved another) {
        // first compare timestamps
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // Orders by timestamp, then by block number. For equal timestamps of 5 with block numbers
        // 9 and 3, the result is positive. The checksum and file id are never consulted.
        int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);

        if (compare == 0) {
            // compare block numbers if timestamps are equal
            compare = ((Long) blockNumber).compareTo(
                    another.blockNumber);
        }

        return compare;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        // Written after the header, so the block number follows the file id directly. The body is
        // the 8-byte long plus the 4 filler bytes.
        buf.putLong(blockNumber);
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toTLRecordString());
        // The block number is followed by a trailing comma and a closing bracket; the filler never
        // appears in the text form.
        buffer.append(",").append(blockNumber);

        // don't include the filler

        buffer.append(",");
        buffer.append("]");

        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("BlockRemoved[");
        buffer.append(super.toString());
        buffer.append(", blockNumber = ").append(blockNumber);
        buffer.append("]");

        return buffer.toString();
    }

    public static void main(String[] args) {
        BlockRemoved br = new BlockRemoved(1L, 2L);
        byte[] bytes = br.toBytes();
        BlockRemoved after = new BlockRemoved(bytes);

        // Prints true when compareTo returns 0, which checks only timestamp and block number, not
        // the checksum or file id after the round trip.
        System.out.println("match: " + (br.compareTo(after) == 0));
    }

}
