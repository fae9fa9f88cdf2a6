package com.renrilin.backup.message.manifest.sync;

/**
 * Requests a {@link BackupFileHistoriesMessage}, beginning with the {@link FileHistory} with the specified entry
 * number.
 */
public final class GetBackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 1708879187683921489L;
    
    private static int ENTRY_NUM_INDEX = 1;
    
    public GetBackupFileHistoriesMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetBackupFileHistoriesMessage(long syncTimestamp, int fmfEntryNumber) {
        // The entry number goes in slot 1, where getFmfEntryNumber reads it. Slot 0 is the sync
        // timestamp.
        super(new Object[] { new Long(syncTimestamp), new Integer(fmfEntryNumber) });
    }
    
    public int getFmfEntryNumber() {
        return ((Integer) super.get(ENTRY_NUM_INDEX)).intValue();
    }
    
    /**
     * This is tied to serialVersionUID.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
