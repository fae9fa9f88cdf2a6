/*
 * Marks the end of a version reduction as a type 3 transaction against FileId.ROOT_ID, carrying
 * keepBlockState and executeTimestampInHours. The body written after the header is that byte, then
 * the hours packed by com.renrilin.io.Byte.toReducedInt, then eight zero filler bytes. The
 * ByteBuffer constructor reads them back in that order through fromReducedInt and skips the
 * filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public class VersionReductionCompleted extends Transaction implements IVersionReductionTransaction {
    private static final long serialVersionUID = 5225813608374050257L;

    public static final byte TYPE = 3;
    private final byte keepBlockState;
    private final int executeTimestampInHours;
    private static final int FILLER_SIZE = 8;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    public VersionReductionCompleted(long timestamp, byte keepBlockState,
            int executeTimestampInHours) {
        // Not tied to one file, so the header's file id slot always holds the root id.
        super(timestamp, FileId.ROOT_ID);
        this.keepBlockState = keepBlockState;
        this.executeTimestampInHours = executeTimestampInHours;
    }

    public VersionReductionCompleted(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionReductionCompleted(ByteBuffer buf) {
        // Field order must match toByteBuffer(ByteBuffer): the header is consumed first, then the
        // state byte and the packed hours. The final skip leaves the buffer just past the record.
        super(buf);
        keepBlockState = buf.get();
        executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);
        int pos = buf.position();
        buf.position(pos + FILLER_SIZE);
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
        within.put(keepBlockState);
        // The hours value goes through the same packing helper that fromReducedInt reverses, so
        // any change to either helper breaks reading older records.
        within.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
        within.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toTLRecordString());
        // The text form lists keepBlockState and the hours, then a trailing comma and a closing
        // bracket; the filler is omitted.
        buffer.append(",").append(keepBlockState);
        buffer.append(",").append(executeTimestampInHours);

        // don't include filler

        buffer.append(",");
        buffer.append("]");

        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append(", keepBlockState = ").append(keepBlockState);
        buffer.append(", executeTimestampInHours = ").append(
                executeTimestampInHours);
        buffer.append("]");

        return buffer.toString();
    }

}
