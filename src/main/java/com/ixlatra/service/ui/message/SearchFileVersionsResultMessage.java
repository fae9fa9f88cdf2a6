/*
 * Carries one batch of search results as a four-slot array: query data, the version set serialized
 * with toBytes, an empty third slot, and a Boolean done flag in slot 3, which isDone unboxes.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsResultMessage extends ASecureFileVersionsResultMessage {
    private static final long serialVersionUID = -6923408905415575220L;
    private static final int DONE = 3;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData data, SecureFileVersionSet sif, boolean done) {
        super(new Object[] { data, sif.toBytes(), null, new Boolean(done) });
    }

    public boolean isDone() {
        return (Boolean) super.get(DONE);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
