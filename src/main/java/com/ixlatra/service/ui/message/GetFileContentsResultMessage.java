/*
 * Result message that stores a FileContents object next to the query data in its base class and
 * reads it back by position.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

public class GetFileContentsResultMessage extends ABackupQueryMessage {
    static final long serialVersionUID = -3772710868247783721L;

    private static final int FILE_CONTENTS_INDEX = 1;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents fileContents) {
        super(backupQueryData, fileContents);
    }

    public FileContents getFileContents() {
        // The cast throws ClassCastException if slot 1 holds anything other than FileContents or
        // null.
        return (FileContents) super.get(FILE_CONTENTS_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
