package com.renrilin.backup.message.manifest.sync;

import com.renrilin.io.path.FileId;

/**
 * A client to server message that indicates that the client was unable to load 'missing' parent references sent from the
 * server. We send the fileId that couldn't be found on the client.
 */
public final class MissingParentNotFoundMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 4539583775090045812L;
    
    private static int FILE_ID_INDEX = 1;
    
    public MissingParentNotFoundMessage() {
        // default constructor needed for deserialization.
    }
    
    public MissingParentNotFoundMessage(long syncTimestamp, FileId childFileId) {
        // Slot 1 holds the child file id read by getChildFileId. Slot 0 is the sync timestamp.
        super(new Object[] { new Long(syncTimestamp), childFileId });
    }
    
    public FileId getChildFileId() {
        // A null id comes back as null, and any other type fails the cast.
        return (FileId) super.get(FILE_ID_INDEX);
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
