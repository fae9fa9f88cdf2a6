/*
 * Server reply returning FileContents for a file-contents query. Unlike the version-set results,
 * the contents are passed to the two-argument base constructor as they are, with no toBytes
 * conversion. getFileContents casts slot 1 back.
 */
package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Returns the {@link FileContents} of a given {@link GetFileContentsMessage}.
 */
public final class GetFileContentsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 8796875530240546593L;
    
    /**
     * Slot 1 is where getFileContents expects the base constructor's second argument to be found.
     */
    private static final int FILE_CONTENTS_INDEX = 1;
    
    public GetFileContentsResultMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents fileContents) {
        super(backupQueryData, fileContents);
    }
    
    public FileContents getFileContents() {
        // The cast succeeds only if slot 1 holds a FileContents or null.
        return (FileContents) super.get(FILE_CONTENTS_INDEX);
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
