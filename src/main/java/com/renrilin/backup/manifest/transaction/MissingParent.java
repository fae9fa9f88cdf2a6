/*
 * Marks a file, by its id, with a transaction whose body carries no data. After the shared header,
 * toByteBuffer(ByteBuffer) writes twelve zero filler bytes. The ByteBuffer constructor skips the
 * same twelve bytes once the superclass has read the header, keeping reads and writes the same
 * length.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public class MissingParent extends Transaction {

    private static final long serialVersionUID = 5225813608374050257L;

    public static final byte TYPE = 6;
    private static final int FILLER_SIZE = 12;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    public MissingParent(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public MissingParent(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public MissingParent(ByteBuffer buf) {
        super(buf);
        // Advancing past the filler leaves the position at the end of this record, ready for
        // whatever follows in the same buffer.
        int pos = buf.position();
        buf.position(pos + FILLER_SIZE);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer within) {
        within.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toTLRecordString());
        // With no fields of its own, the text form is the header fields followed by two commas and
        // a closing bracket.
        buffer.append(",");

        // don't include filler
        buffer.append(",");
        buffer.append("]");

        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // The superclass text appended below begins with the same short name and hash prefix, so
        // both appear in the result.
        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append("]");

        return buffer.toString();
    }

}
