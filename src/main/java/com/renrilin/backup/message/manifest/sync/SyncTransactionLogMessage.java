/*
 * Client message carrying the MD5Value checksum of the last transaction, with the sync timestamp.
 * The constructor places them at slots 0 and 1 of the base array, and getLastTxChecksum casts slot
 * 1 back.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.crypto.MD5Value;

/**
 * Pass the last transaction log md5 checksum.
 */
public final class SyncTransactionLogMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = -621901627331996046L;
    
    /**
     * This matches the checksum's position after the timestamp in the constructor's array.
     */
    private static int LAST_TX_CHECKSUM_INDEX = 1;
    
    public SyncTransactionLogMessage() {
        // default constructor needed for deserialization.
    }
    
    public SyncTransactionLogMessage(long syncTimestamp, MD5Value lastTxChecksum) {
        super(new Object[] { new Long(syncTimestamp), lastTxChecksum });
    }
    
    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
    }
    
    /**
     * The serialVersionUID serves as the remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
