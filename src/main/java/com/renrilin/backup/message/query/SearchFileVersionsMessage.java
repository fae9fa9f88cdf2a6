/*
 * Client search request listing FileIds to look up, with a done flag. The constructor builds the
 * base array with the query data at slot 0, the id collection at slot 1 and the flag at slot 2.
 * getFileIds reads slot 1 and isDone reads slot 2.
 */
package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

import java.util.Collection;

public final class SearchFileVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = -3102801647393452201L;
    
    private static final int FILE_IDS_INDEX = 1;
    
    /**
     * DONE is the slot index of the flag, not the flag's value.
     */
    private static final int DONE = 2;
    
    public SearchFileVersionsMessage() {
        // default constructor needed for deserialization.
    }
    
    public SearchFileVersionsMessage(BackupQueryData backupQueryData, Collection<FileId> fileIds, boolean done) {
        // new Boolean always allocates a non-null object, so isDone can unbox it here.
        super(new Object[] { backupQueryData, fileIds, new Boolean(done) });
    }
    
    public Collection<FileId> getFileIds() {
        // The raw Collection cast is unchecked, so FileId element types are only checked when
        // callers use the elements.
        return (Collection) super.get(FILE_IDS_INDEX);
    }
    
    public boolean isDone() {
        // Unboxing throws NullPointerException if slot 2 is null.
        return ((Boolean) super.get(DONE)).booleanValue();
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
    
}
