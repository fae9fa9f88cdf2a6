/*
 * Client query message that holds only a BackupQueryData and passes it unchanged to the base query
 * message constructor. It adds no fields of its own.
 */
package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetChildrenFileVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = -7224184821902220730L;
    
    public GetChildrenFileVersionsMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }
    
    /**
     * The remote id is the serialVersionUID.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
