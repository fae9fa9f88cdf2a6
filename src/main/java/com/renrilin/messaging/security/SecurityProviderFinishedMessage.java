/*
 * Carries one encrypted handshake hash as the entire payload, with no length prefix or other
 * framing, so the received byte array becomes the field unchanged.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

public class SecurityProviderFinishedMessage extends Message implements
        IPriorityMessage {

    private static final long serialVersionUID = 5539034187725111710L;
    
    private byte[] symetricEncryptedHandshakeHash;

    public SecurityProviderFinishedMessage() {
    }
    
    public SecurityProviderFinishedMessage(byte[] symetricEncryptedHandshakeHash) {
        this.symetricEncryptedHandshakeHash = symetricEncryptedHandshakeHash;
    }
    
    public byte[] getSymetricEncryptedHandshakeHash() {
        return symetricEncryptedHandshakeHash;
    }

    public byte[] toBytes() {
        // Null when built with the no-argument constructor and not yet filled by fromBytes.
        return symetricEncryptedHandshakeHash;
    }

    public void fromBytes(byte[] bytes) {
        // Keeps a reference to the caller's array, so later changes to that array show through the
        // getter.
        this.symetricEncryptedHandshakeHash = bytes;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.renrilin.messaging.IMessage#getRemoteId()
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
