/*
 * Server message that carries one SecureBackupFile next to the sync timestamp. The constructor
 * stores them at slots 0 and 1 of the base array, and getSecureBackupFile casts slot 1 back to
 * SecureBackupFile.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.SecureBackupFile;

/**
 * A server to client message carrying a {@link SecureBackupFile}.
 */
public final class MissingParentNotFoundResponseMessage extends ABackupSyncMessage implements
    IBackupServerSyncMessage {
    private static final long serialVersionUID = -7837476186051159227L;
    
    /**
     * This must equal the position of backupFile in the constructor's array; any other slot makes
     * the getter's cast throw ClassCastException.
     */
    private static int FILE_INDEX = 1;
    
    public MissingParentNotFoundResponseMessage() {
        // default constructor needed for deserialization.
    }
    
    public MissingParentNotFoundResponseMessage(long syncTimestamp, SecureBackupFile backupFile) {
        super(new Object[] { new Long(syncTimestamp), backupFile });
    }
    
    public SecureBackupFile getSecureBackupFile() {
        return (SecureBackupFile) super.get(FILE_INDEX);
    }
    
    /**
     * The remote id is this class's serialVersionUID, so it differs from that of every sibling
     * message.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
