/*
 * Backup query message that carries only the BackupQueryData passed to its base class and adds no
 * state of its own; its remote id is its serialization constant.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

public class GetChildrenFileVersionsMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = -5829856253965384337L;

    public GetChildrenFileVersionsMessage() {
    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
