/*
 * Server result for a file-version search. The constructor stores the query data at slot 0,
 * versionSet.toBytes() at slot 1 and a done flag at slot 2. getFileVersionSet builds a new
 * SecureFileVersionSet from slot 1, and isDone unboxes slot 2.
 */
package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class SearchFileVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 1503919696780853235L;
    
    private static final int FILE_SET_INDEX = 1;
    
    /**
     * DONE names the slot holding the flag; it is not the flag itself.
     */
    private static final int DONE = 2;
    
    public SearchFileVersionsResultMessage() {
        // default constructor needed for deserialization.
    }
    
    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet versionSet, boolean done) {
        // A null versionSet throws NullPointerException at toBytes.
        super(new Object[] { backupQueryData, versionSet.toBytes(), new Boolean(done) });
    }
    
    public SecureFileVersionSet getFileVersionSet() {
        // The cast needs slot 1 to hold an Object[]; each call returns a newly constructed set.
        return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
    }
    
    public boolean isDone() {
        // Unboxing throws NullPointerException if slot 2 holds null.
        return ((Boolean) super.get(DONE)).booleanValue();
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
