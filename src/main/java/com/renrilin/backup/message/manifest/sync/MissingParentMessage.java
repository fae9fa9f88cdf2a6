package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.Manifest;

import java.util.List;

/**
 * A client to server message that indicates to the server that the client found missing parents.
 */
public final class MissingParentMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 253561661802961823L;
    
    private static int PARENTS_INDEX = 1;
    
    public MissingParentMessage() {
        // default constructor needed for deserialization.
    }
    
    public MissingParentMessage(long syncTimestamp, List<Manifest.MissingParentItem> missingParents) {
        // Slot 1 holds the missing parent list read by getMissingParentItems. Slot 0 is the sync
        // timestamp.
        super(new Object[] { new Long(syncTimestamp), missingParents });
    }
    
    public List<Manifest.MissingParentItem> getMissingParentItems() {
        // This is an unchecked cast: wrong element types show up only when the items are read.
        return (List<Manifest.MissingParentItem>) super.get(PARENTS_INDEX);
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
