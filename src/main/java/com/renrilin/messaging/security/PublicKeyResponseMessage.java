/*
 * Carries a peer's public key as raw bytes, and the payload is exactly those bytes in both
 * directions.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

public class PublicKeyResponseMessage extends Message implements IPriorityMessage {

    private static final long serialVersionUID = -7693595631089218702L;

    private byte[] publicKey;

    public PublicKeyResponseMessage() {
    }

    public PublicKeyResponseMessage(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] toBytes() {
        // Returns the stored array itself rather than a copy, and null if neither the constructor
        // nor fromBytes set it.
        return publicKey;
    }

    public void fromBytes(byte[] bytes) {
        publicKey = bytes;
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
