/*
 * Request message carrying a nullable backup set id, copied from another instance by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class GetScanStatsMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 2032324441325447873L;

    private Long backupSetId;

    public GetScanStatsMessage() {
    }

    /**
     * The boxed Long allows null, and the no-argument constructor leaves it null.
     */
    public GetScanStatsMessage(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    /**
     * @return the backupSetId
     */
    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public void fromObject(Object o) {
        GetScanStatsMessage msg = (GetScanStatsMessage) o;
        // Only the id is copied; the base class is not called, so its request state is not
        // restored here.
        this.backupSetId = msg.backupSetId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
