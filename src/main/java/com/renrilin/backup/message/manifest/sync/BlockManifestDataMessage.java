package com.renrilin.backup.message.manifest.sync;

/**
 * Message with data from a {@link BlockManifest}
 */
public final class BlockManifestDataMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {
    private static final long serialVersionUID = 3655318900679768779L;
    
    private static int DATA_INDEX = 1;
    private static int LAST_BLOCK_NUM_INDEX = 2;
    private static int DONE_INDEX = 3;
    private static int FIRST_REC_NUM_INDEX = 4;
    private static int TOTAL_NUM_RECORDS_INDEX = 5;
    
    public BlockManifestDataMessage() {
        // default constructor needed for deserialization.
    }
    
    public BlockManifestDataMessage(long syncTimestamp, byte[] data, long lastBlockNum, boolean done,
        long firstRecordNum, long totalNumRecords) {
        // Slot order must match the index constants: data at 1, last block at 2, done at 3, first
        // record at 4 and total at 5. The sync timestamp is at 0.
        super(new Object[] { new Long(syncTimestamp), data, new Long(lastBlockNum), new Boolean(done),
                new Long(firstRecordNum), new Long(totalNumRecords) });
    }
    
    /**
     * Returns the data from a block manifest.
     */
    public byte[] getData() {
        return (byte[]) super.get(DATA_INDEX);
    }
    
    /**
     * Returns the most recently written block number.
     */
    public long getLastBlockNumber() {
        // Unboxing throws NullPointerException if the slot is null, and ClassCastException if it
        // holds anything but a Long.
        return ((Long) super.get(LAST_BLOCK_NUM_INDEX)).longValue();
    }
    
    /**
     * Returns true if the sync is done.
     */
    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }
    
    /**
     * Returns the number of the first record in this message.
     */
    public long getFirstRecordNum() {
        return ((Long) super.get(FIRST_REC_NUM_INDEX)).longValue();
    }
    
    /**
     * Returns the number of records in the complete block manifest transmission
     */
    public long getTotalNumberRecords() {
        return ((Long) super.get(TOTAL_NUM_RECORDS_INDEX)).longValue();
    }
    
    /**
     * This is the same value as serialVersionUID, so the two change together.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
