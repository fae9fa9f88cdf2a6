/*
 * Client request for one backup file's contents. It carries only a BackupQueryData, which goes
 * unchanged to the base query message constructor.
 */
package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Requests the contents of a single backup file.
 */
public final class GetFileContentsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = 188226663461900776L;
    
    public GetFileContentsMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }
    
    /**
     * The serialVersionUID serves as the remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
