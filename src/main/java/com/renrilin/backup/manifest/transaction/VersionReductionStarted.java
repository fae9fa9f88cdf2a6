/*
 * Marks the start of a version reduction as a type 9 transaction against FileId.ROOT_ID, carrying
 * keepBlockState, a verifyBlocks flag and executeTimestampInHours. After the header, the body is
 * the state byte, the flag as one byte, the reduced-int hours and seven zero filler bytes. The
 * ByteBuffer constructor reads these back in that order and skips the filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public class VersionReductionStarted extends Transaction implements IVersionReductionTransaction {
    private static final long serialVersionUID = 5225813608374050257L;

    public static final byte TYPE = 9;
    private final byte keepBlockState;
    private final boolean verifyBlocks;
    private final int executeTimestampInHours;
    /**
     * One filler byte fewer than VersionReductionCompleted, whose body is otherwise the same
     * except for the one-byte flag here, so both bodies are the same length.
     */
    private static final int FILLER_SIZE = 7;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    public VersionReductionStarted(long timestamp, byte keepBlockState, boolean verifyBlocks,
            int executeTimestampInHours) {
        super(timestamp, FileId.ROOT_ID);
        this.keepBlockState = keepBlockState;
        this.verifyBlocks = verifyBlocks;
        this.executeTimestampInHours = executeTimestampInHours;
    }

    public VersionReductionStarted(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionReductionStarted(ByteBuffer buf) {
        super(buf);
        keepBlockState = buf.get();
        // The flag travels as a single byte, decoded by com.renrilin.io.Byte.toBoolean here and
        // encoded by fromBoolean when writing, so the two helpers must agree on the encoding.
        verifyBlocks = com.renrilin.io.Byte.toBoolean(buf.get());
        executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);
        int pos = buf.position();
        // Skipping the seven filler bytes leaves the position at the end of the record.
        buf.position(pos + FILLER_SIZE);
    }

    public byte getKeepBlockState() {
        return keepBlockState;
    }

    public boolean isVerifyBlocks() {
        return verifyBlocks;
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
        within.put(com.renrilin.io.Byte.fromBoolean(verifyBlocks));
        within.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
        within.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toTLRecordString());
        buffer.append(",").append(keepBlockState);
        // The flag appears as true or false in the text form, followed by the hours, a trailing
        // comma and a closing bracket.
        buffer.append(",").append(verifyBlocks);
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
        buffer.append(", verifyBlocks = ").append(verifyBlocks);
        buffer.append(", executeTimestampInHours = ").append(executeTimestampInHours);
        buffer.append("]");

        return buffer.toString();
    }

}
