/*
 * Carries a backup set id and a parent Path as a peer request asking for that parent's child
 * paths. The String constructor wraps the text in a Path built with the flag true. fromObject
 * copies both fields from another instance of this class, so passing any other type throws
 * ClassCastException.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;

/**
 * Requests the child paths of a parent path within a backup set. The recipient should invoke
 * reply(IResponseMessage msg) when appropriate.
 */
public class CPSGetChildrenPathsRequestMessage extends CPSRequestMessage {
    private static final long serialVersionUID = -1524037933020609206L;

    private long backupSetId;
    private Path parent;

    public CPSGetChildrenPathsRequestMessage() {
    }

    public CPSGetChildrenPathsRequestMessage(final long backupSetId, final String parent) {
        this(backupSetId, new Path(parent, true));
    }

    public CPSGetChildrenPathsRequestMessage(final long backupSetId, final Path parent) {
        super();
        this.backupSetId = backupSetId;
        this.parent = parent;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public void fromObject(final Object o) {
        final CPSGetChildrenPathsRequestMessage msg = (CPSGetChildrenPathsRequestMessage) o;
        backupSetId = msg.backupSetId;
        parent = msg.getParentPath();
    }

    /**
     * Reuses the serialization id as this message's remote id, so the two values change together.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    public Path getParentPath() {
        return parent;
    }
}
