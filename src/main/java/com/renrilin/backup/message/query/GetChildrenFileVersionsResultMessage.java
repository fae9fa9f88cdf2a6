/*
 * Server result holding a SecureFileVersionSet in converted form and a done flag. The constructor
 * builds the base array with the query data at slot 0, set.toBytes() at slot 1 and done at slot 2.
 * getFileVersionSet builds a new set from slot 1, and isDone reads slot 2.
 */
package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Contains all children and all files from a directory.
 */
public final class GetChildrenFileVersionsResultMessage extends ABackupQueryMessage implements
    ISecureBackupServerMessage {
    private static final long serialVersionUID = 7341327593800708183L;
    
    private static final int FILE_SET_INDEX = 1;
    
    private static final int DONE_INDEX = 2;
    
    public GetChildrenFileVersionsResultMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet set, boolean done) {
        // A null set throws NullPointerException at toBytes.
        super(new Object[] { backupQueryData, set.toBytes(), new Boolean(done) });
    }
    
    public SecureFileVersionSet getFileVersionSet() {
        // The cast needs slot 1 to hold an Object[], and every call returns a newly constructed
        // set.
        return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
    }
    
    public boolean isDone() {
        // Calling get without super reaches the same inherited method, because this class does not
        // override get.
        Boolean done = (Boolean) get(DONE_INDEX);
        // The assert runs only when assertions are enabled; otherwise a null slot reaches the
        // unboxing on return and throws NullPointerException.
        assert done != null;
        return done;
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
