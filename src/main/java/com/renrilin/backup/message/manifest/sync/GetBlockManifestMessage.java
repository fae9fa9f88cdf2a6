/*
 * Client request for the block manifest, starting at a given record number. The constructor stores
 * the sync timestamp at slot 0 and the record number at slot 1 of the base message's array, and
 * getRecordNumber reads slot 1 back as a long.
 */
package com.renrilin.backup.message.manifest.sync;

/**
 * Request message to initiate transfer the backup block manifest.
 */
public final class GetBlockManifestMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 7289402115626225581L;
    
    /**
     * This must match the record number's position in the constructor's array, or the Long cast in
     * getRecordNumber fails.
     */
    private static int RECORD_NUM_INDEX = 1;
    
    public GetBlockManifestMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetBlockManifestMessage(long syncTimestamp, long recordNumber) {
        super(new Object[] { new Long(syncTimestamp), new Long(recordNumber) });
    }
    
    public long getRecordNumber() {
        return ((Long) super.get(RECORD_NUM_INDEX)).longValue();
    }
    
    /**
     * The class's own serialVersionUID doubles as its remote id, so changing that constant changes
     * both.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
