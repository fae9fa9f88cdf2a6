/*
 * A message with no payload of its own; its only behavior is reporting its serialVersionUID as the
 * remote id.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

public class DHPublicKeyReadyMessage extends Message implements IPriorityMessage {

    private static final long serialVersionUID = 4926124204196288231L;

    /**
     * {@inheritDoc}
     * 
     * @see com.renrilin.messaging.IMessage#getRemoteId()
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

}
