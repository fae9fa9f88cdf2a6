package com.ixlatra.common.cps.message;

/**
 * Requests the root paths of a backup set. The recipient should invoke reply(IResponseMessage msg) when
 * appropriate.
 */
public class CPSGetRootPathsRequestMessage extends CPSRequestMessage {
    private static final long serialVersionUID = 3237840295514526086L;

    /**
     * Boxed, so it stays null after the no-arg constructor. Callers that unbox it must handle
     * that.
     */
    private Long backupSetId;

    public CPSGetRootPathsRequestMessage() {
    }

    public CPSGetRootPathsRequestMessage(final Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public void fromObject(final Object o) {
        final CPSGetRootPathsRequestMessage msg = (CPSGetRootPathsRequestMessage) o;
        backupSetId = msg.backupSetId;
    }

    /**
     * Remote id equals serialVersionUID, so changing one changes the other.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
