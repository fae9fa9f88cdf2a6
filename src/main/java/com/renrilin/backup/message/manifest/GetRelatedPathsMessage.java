/*
 * Client request that carries one source ID as its LongMessage value and is tagged with
 * IPriorityMessage; getRemoteId reports the serialVersionUID.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.LongMessage;

/**
 * Unlike the other messages here, this class is not final, so a subclass keeps this remote ID
 * unless it overrides getRemoteId.
 */
public class GetRelatedPathsMessage extends LongMessage implements ISecureBackupClientMessage, IPriorityMessage {

    private static final long serialVersionUID = -8930516746677083604L;

    public GetRelatedPathsMessage() {
        super();
    }

    public GetRelatedPathsMessage(long sourceId) {
        super(sourceId);
    }

    public long getSourceId() {
        return super.getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
