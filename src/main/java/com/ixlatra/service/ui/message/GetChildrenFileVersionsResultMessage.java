/*
 * Result message that passes the query data, a SecureFileVersionSet and a next FileId unchanged to
 * ASecureFileVersionsResultMessage, which stores and reads them; this class supplies only its own
 * remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

public class GetChildrenFileVersionsResultMessage extends ASecureFileVersionsResultMessage {
    private static final long serialVersionUID = 2804040250059475752L;

    public GetChildrenFileVersionsResultMessage() {
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet secureFileVersionSet, FileId nextFileId) {
        super(backupQueryData, secureFileVersionSet, nextFileId);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
