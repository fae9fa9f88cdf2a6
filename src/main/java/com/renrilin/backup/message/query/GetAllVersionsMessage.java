package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Requests all versions of all files from the server.
 */
public final class GetAllVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    /**
     * getRemoteId returns this value, so changing it changes the remote id too.
     */
    private static final long serialVersionUID = 5379657124491865840L;
    
    public GetAllVersionsMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        // The query data is the only payload.
        super(backupQueryData);
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
