/*
 * Carries a file-version search request as a positional array: query data in slot 0, the search
 * regex in slot 1 and the private key bytes in slot 2. The getters read slots 1 and 2 back through
 * the base class's get.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = 1978945986297440416L;
    private static final int REGEX_INDEX = 1;
    private static final int PRIVATE_KEY = 2;

    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String searchRegex, byte[] privateKey) {
        super(new Object[] { backupQueryData, searchRegex, privateKey });
    }

    public String getSearchRegex() {
        return (String) super.get(REGEX_INDEX);
    }

    public byte[] getPrivateKey() {
        return (byte[]) super.get(PRIVATE_KEY);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
