/*
 * Priority server message that packs a batch of backup file path data, a done flag and a source ID
 * into a three-element object array. Each getter reads its slot by a fixed index and casts the
 * value back.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

import java.util.Collection;

public final class RelatedPathsDataMessage extends ObjectArrayMessage implements ISecureBackupServerMessage, IPriorityMessage {

    private static final long serialVersionUID = -1055844579197947158L;

    /**
     * These slot positions must match the array order built in the constructor: data at 0, done at
     * 1, source ID at 2.
     */
    private static int DATA_INDEX = 0;
    private static int DONE_INDEX = 1;
    private static int SOURCE_ID_INDEX = 2;

    public RelatedPathsDataMessage() {
        super();
    }

    public RelatedPathsDataMessage(Collection<SecureBackupFilePaths.BackupFilePathData> data, boolean done, long sourceId) {
        // The primitives are boxed so they fit in the Object array; isDone and getSourceId unbox
        // them again.
        super(new Object[] { data, new Boolean(done), new Long(sourceId) });
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * This is an unchecked cast: the element type is not verified at runtime, so a mismatch shows
     * up only when the elements are used.
     */
    public Collection<SecureBackupFilePaths.BackupFilePathData> getData() {
        return (Collection<SecureBackupFilePaths.BackupFilePathData>) super.get(DATA_INDEX);
    }

    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    public long getSourceId() {
        return ((Long) super.get(SOURCE_ID_INDEX)).longValue();
    }

}
