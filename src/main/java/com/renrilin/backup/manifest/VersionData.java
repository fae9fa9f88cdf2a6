/*
 * Extends the basic version record with a handler id, a metadata block number, an optional
 * checksum over the source blocks and an array of block-info longs. The buffer constructor reads
 * the Version fields first, then these fields, skipping any that the given data-format version
 * lacks. Serialization always writes the full newest layout in that same order, so a record read
 * in an older format is written back with every field.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Holds info about a particular file "version" (aka <em>revision</em>).
 * 
 * @see Version
 */
public class VersionData extends Version implements Serializable {

    private static final long serialVersionUID = -7498979818024073975L;

    // 41 for super Version + 2 for handlerId + 8 for metadataBlockNumber + 16 for sourceBlocksChecksum + 4 for
    // blockInfo.length
    static final int FIXED_PORTION_SIZE = RECORD_LENGTH + 2 + 8 + 16 + 4;

    /**
     * Metadata block number value meaning there is no metadata
     */
    public static final int NO_METADATA = -1;

    /**
     * the handler type Id
     */
    private short handlerId = -1;

    /**
     * Stays -1, equal to NO_METADATA, when the record is read with data-format version 0, because
     * that format carries no metadata block number.
     */
    private long metadataBlockNumber = -1;

    /**
     * <code>sourceBlocksChecksum == null</code> means "unknown", e.g., this version record was written in data format
     * version 1 or earlier
     */
    private final MD5Value sourceBlocksChecksum;

    /**
     * May be null when built by the first constructor; isEmpty, the length calculation,
     * serialization and toString all treat null as zero entries.
     */
    private final long[] blockInfo;

    /*-[ Construction ]-----------------------------------------------------------------------------*/

    public VersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum,
        long[] blockInfo) {

        super(version);

        this.handlerId = handlerId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.sourceBlocksChecksum = sourceBlocksChecksum;

        this.blockInfo = blockInfo;
    }

    /**
     * Uses format 2, so every field, including the source-blocks checksum, is read.
     */
    public VersionData(ByteBuffer buf) {
        this(2, buf);
    }

    /**
     * @param dataFormatVersion
     * @param buf
     */
    public VersionData(int dataFormatVersion, ByteBuffer buf) {

        // The Version fields come first, so the buffer must be positioned at the start of a
        // record; the fields below are read from where the superclass stopped.
        super(dataFormatVersion, buf);

        handlerId = buf.getShort();

        if (dataFormatVersion > 0)
            metadataBlockNumber = buf.getLong();

        if (dataFormatVersion > 1)
            sourceBlocksChecksum = MD5Value.getNullableMD5Bytes(buf);
        else
            sourceBlocksChecksum = null;

        // get the block info
        int num = buf.getInt();
        // The stored count sets how many longs follow; for example, a count of 3 reads 24 more
        // bytes.
        blockInfo = new long[num];
        for (int i = 0; i < blockInfo.length; i++) {
            blockInfo[i] = buf.getLong();
        }
    }

    /*-[ Accessors ]--------------------------------------------------------------------------------*/

    public short getHandlerId() {
        return handlerId;
    }

    void setHandlerId(short handlerId) {
        this.handlerId = handlerId;
    }

    public void setMetadataBlockNumber(long metadataBlockNumber) {
        this.metadataBlockNumber = metadataBlockNumber;
    }

    public long getMetadataBlockNumber() {
        return metadataBlockNumber;
    }

    /**
     * @return may be null!
     */
    public MD5Value getSourceBlocksChecksum() {
        return sourceBlocksChecksum;
    }

    public long[] getBlockInfo() {
        return blockInfo;
    }

    public boolean isEmpty() {
        return blockInfo == null || blockInfo.length == 0;
    }

    /*-[ Logic Methods ]----------------------------------------------------------------------------*/

    /**
     * @return the number of bytes needed to serialize this version data.
     */
    public int toVersionDataBytesLength() {
        int num = (blockInfo != null) ? blockInfo.length : 0;
        // FIXED_PORTION_SIZE is 41 + 2 + 8 + 16 + 4 = 71, so three block entries give 71 + 3 * 8 =
        // 95 bytes.
        return FIXED_PORTION_SIZE + (num * 8);
    }

    /**
     * Serializes this version data into a new byte array.
     */
    final byte[] toVersionDataBytes() {

        ByteBuffer buf = ByteBuffer.allocate(toVersionDataBytesLength());

        toVersionDataBytes(buf);

        // array() returns the whole backing array whatever the position, and its length equals the
        // computed size, so the flip does not change the result.
        buf.flip();

        return buf.array();
    }

    public final void toVersionDataBytes(ByteBuffer buf) {

        // The write order must match what the format-2 constructor reads back: Version fields,
        // handler id, metadata block number, checksum, entry count, entries.
        super.toVersionBytes(buf);

        buf.putShort(handlerId);

        buf.putLong(metadataBlockNumber);

        buf.put(MD5Value.toNullBytes(sourceBlocksChecksum));

        // A null array is written as a count of 0, so it reads back as an empty array, not null.
        buf.putInt(blockInfo != null ? blockInfo.length : 0);
        if (blockInfo != null && blockInfo.length > 0) {
            for (int i = 0; i < blockInfo.length; i++) {
                long info = blockInfo[i];
                buf.putLong(info);
            }
        }
    }

    /*-[ Object Methods ]---------------------------------------------------------------------------*/

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("VersionData[");
        b.append(super.toString());
        b.append(", handlerId = ").append(handlerId);
        b.append(", metadataBlockNumber = ").append(metadataBlockNumber);
        b.append(", sourceBlocksChecksum = ").append(sourceBlocksChecksum);
        // Only the entry count is shown here; toDebugString appends the entries themselves.
        b.append(", #blockInfo = ").append((blockInfo != null) ? blockInfo.length : 0);
        b.append("]");
        return b.toString();
    }

    public String toDebugString() {
        StringBuilder b = new StringBuilder();
        b.append(toString());
        b.append("::").append(LangUtils.toString(blockInfo));
        return b.toString();
    }
}
