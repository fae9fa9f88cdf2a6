/*
 * Backup query message carrying only the BackupQueryData given to its base class; its
 * package-visible serialization constant doubles as its remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

public class GetFileContentsMessage extends ABackupQueryMessage {
    static final long serialVersionUID = 3020469699300612362L;

    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
