/*
 * Checkpoints a version reduction as a type 2 transaction. It records the last file id handled, a
 * starting entry number, an entry count, keepBlockState and executeTimestampInHours. Unlike the
 * start and completion records, it writes no filler, so its body is two ints, a byte and the
 * reduced-int hours. The ByteBuffer constructor reads exactly those back in the same order.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionReductionPoint extends Transaction implements IVersionReductionTransaction {

    private static final long serialVersionUID = -2074243497775318196L;

    public static final byte TYPE = 2;

    private final int startingEntryNumber;
    private final int numberOfEntries;
    private final byte keepBlockState;
    private final int executeTimestampInHours;

    public VersionReductionPoint(long timestamp, FileId lastFileId, int startingEntryNumber,
            int numberOfEntries, byte keepBlockState, int executeTimestampInHours) {
        // The header's file id slot holds lastFileId, not the root id used by
        // VersionReductionStarted and VersionReductionCompleted.
        super(timestamp, lastFileId);
        this.startingEntryNumber = startingEntryNumber;
        this.numberOfEntries = numberOfEntries;
        this.keepBlockState = keepBlockState;
        this.executeTimestampInHours = executeTimestampInHours;
    }

    public VersionReductionPoint(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionReductionPoint(ByteBuffer buf) {
        // Nothing is skipped at the end, so the buffer position stops right after the packed
        // hours.
        super(buf);
        startingEntryNumber = buf.getInt();
        numberOfEntries = buf.getInt();
        keepBlockState = buf.get();
        executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);
    }

    public int getStartingEntryNumber() {
        return startingEntryNumber;
    }

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    public byte getKeepBlockState() {
        return keepBlockState;
    }

    public int getExecuteTimestampInHours() {
        return executeTimestampInHours;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer within) {
        // Runs after Transaction.toByteBuffer has filled in the header, so the two ints follow the
        // file id directly, in the order the reading constructor expects.
        within.putInt(startingEntryNumber);
        within.putInt(numberOfEntries);
        within.put(keepBlockState);
        within.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toTLRecordString());
        buffer.append(",").append(startingEntryNumber);
        buffer.append(",").append(numberOfEntries);
        buffer.append(",").append(keepBlockState);
        buffer.append(",").append(executeTimestampInHours);
        // Unlike BlockRemoved, MissingParent and the other reduction records, no trailing comma
        // comes before the closing bracket here.
        buffer.append("]");

        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("VersionReductionPoint[");
        buffer.append(super.toString());
        buffer.append(", startingEntryNumber = ").append(startingEntryNumber);
        buffer.append(", numberOfEntries = ").append(numberOfEntries);
        buffer.append(", keepBlockState = ").append(keepBlockState);
        buffer.append(", executeTimestampInHours = ").append(
                executeTimestampInHours);
        buffer.append("]");

        return buffer.toString();
    }

}
