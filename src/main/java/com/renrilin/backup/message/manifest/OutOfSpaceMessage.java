/*
 * Server message that wraps an OutOfSpaceStats object as its ObjectMessage payload and casts it
 * back on read; getRemoteId reports the serialVersionUID.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectMessage;

/**
 * Message returned from the Backup Server indicating that it is running out of
 * space.
 */
public final class OutOfSpaceMessage extends ObjectMessage implements ISecureBackupServerMessage {

    private static final long serialVersionUID = 2695568593394545834L;

    public OutOfSpaceMessage() {
        super();
    }

    public OutOfSpaceMessage(OutOfSpaceStats outOfSpaceStats) {
        super(outOfSpaceStats);
    }

    /**
     * The cast assumes the payload is the OutOfSpaceStats that the stats constructor stores; a
     * payload of another type raises ClassCastException.
     */
    public OutOfSpaceStats getOutOfSpaceStats() {
        return (OutOfSpaceStats) super.getObject();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
