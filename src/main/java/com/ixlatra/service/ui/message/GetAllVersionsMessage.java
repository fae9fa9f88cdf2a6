/*
 * Backup query message that carries only the BackupQueryData passed to its base class; the
 * no-argument constructor builds an instance without query data.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

public class GetAllVersionsMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = -7752752584264506632L;

    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
