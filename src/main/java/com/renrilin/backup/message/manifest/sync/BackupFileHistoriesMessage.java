package com.renrilin.backup.message.manifest.sync;

import com.renrilin.utils.LangUtils;

import java.util.Collection;

/**
 * Carries the serialized {@link FileHistory} entries of a {@link FileManifest}.
 */
public final class BackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {
    /**
     * getRemoteId returns this value, so changing it changes the remote id as well as the
     * serialization identity.
     */
    private static final long serialVersionUID = 6354643440093009785L;
    
    private static int BFH_INDEX = 1;
    private static int ENTRY_NUM_INDEX = 2;
    private static int NUM_FILES_INDEX = 3;
    private static int DONE_INDEX = 4;
    
    public BackupFileHistoriesMessage() {
        // default constructor needed for deserialization.
    }
    
    /**
     * @param numSavedFiles The number of {@link FileHistory} saved. This may not be exactly equal to the number of
     *            {@link FileHistory} in the file manifest.
     */
    public BackupFileHistoriesMessage(long syncTimestamp, Collection<byte[]> backupFileHistories, int entryNumber,
        int numSavedFiles, boolean done) {
        // Slot 0 holds the sync timestamp. The other slots must keep the order of the index
        // constants, because the getters read by position.
        super(new Object[] { new Long(syncTimestamp), backupFileHistories, new Integer(entryNumber),
                new Integer(numSavedFiles), new Boolean(done) });
    }
    
    public Collection<byte[]> getBackupFileHistories() {
        return (Collection<byte[]>) super.get(BFH_INDEX);
    }
    
    public int getEntryNumber() {
        return ((Integer) super.get(ENTRY_NUM_INDEX)).intValue();
    }
    
    public int getNumSavedFiles() {
        return ((Integer) super.get(NUM_FILES_INDEX)).intValue();
    }
    
    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
    
    @Override
    public String toString() {
        // Prints only the class short name and hash code, not the history bytes.
        return LangUtils.getClassShortName(this.getClass()) + "@" + hashCode();
    }
}
