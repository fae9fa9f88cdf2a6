/*
 * Result message that stores a VersionSet, in the form produced by toBytes, beside the query data
 * in the base message and rebuilds it on read.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class GetAllVersionsResultMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = 1370432116537671044L;

    private static final int VERSION_SET_INDEX = 1;

    public GetAllVersionsResultMessage() {
    }

    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
        super(backupQueryData, versionSet.toBytes());
    }

    public VersionSet getVersionSet() {
        // Each call builds a new VersionSet from slot 1 of the base values, so callers get a fresh
        // object rather than a shared one.
        return new VersionSet((Object[]) super.get(VERSION_SET_INDEX));
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
