/*
 * Server result for an all-versions query. The constructor passes the query data and
 * versionSet.toBytes() to the base query message. getVersionSet then builds a new VersionSet from
 * the value at slot 1.
 */
package com.renrilin.backup.message.query;

import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Contains all backup versions.
 */
public final class GetAllVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 4080015336878669562L;
    
    private static final int VERSION_SET_INDEX = 1;
    
    public GetAllVersionsResultMessage() {
        // default constructor needed for deserialization.
    }
    
    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
        // A null versionSet throws NullPointerException at toBytes, before anything is stored.
        super(backupQueryData, versionSet.toBytes());
    }
    
    public VersionSet getVersionSet() {
        // Each call constructs a new VersionSet, and the cast requires slot 1 to hold an Object[].
        return new VersionSet((Object[]) super.get(VERSION_SET_INDEX));
    }
    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
