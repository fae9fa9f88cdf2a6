/*
 * Client message that passes a BackupSourceIdentityProperties object along with the sync
 * timestamp. The constructor stores the timestamp at slot 0 and the properties at slot 1, and
 * getProperties casts slot 1 back.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

/**
 * Passes the backup source identity properties to the server.
 */
public final class SyncManifestPropertiesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 5786942070999271647L;
    
    /**
     * This slot follows the timestamp at slot 0, in the order the constructor builds its array.
     */
    private static int PROPS_INDEX = 1;
    
    public SyncManifestPropertiesMessage() {
        // default constructor needed for deserialization.
    }
    
    public SyncManifestPropertiesMessage(long syncTimestamp, BackupSourceIdentityProperties props) {
        super(new Object[] { new Long(syncTimestamp), props });
    }
    
    public BackupSourceIdentityProperties getProperties() {
        return (BackupSourceIdentityProperties) super.get(PROPS_INDEX);
    }
    
    /**
     * The serialVersionUID is reused as the remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
