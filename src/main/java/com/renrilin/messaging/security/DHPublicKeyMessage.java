/*
 * Carries one side's Diffie-Hellman public key as a message payload. toBytes writes the key's
 * standard encoding, and fromBytes rebuilds a PublicKey from those bytes through a DH KeyFactory,
 * so a round trip needs this class at both ends.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class DHPublicKeyMessage extends Message implements IPriorityMessage {

    private static final long serialVersionUID = -4277516774128723500L;

    private PublicKey publicKey;

    public DHPublicKeyMessage() {
    }

    public DHPublicKeyMessage(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] toBytes() {
        // Needs a key from the second constructor or an earlier fromBytes call; with none set,
        // this throws NullPointerException.
        return publicKey.getEncoded();
    }

    public void fromBytes(byte[] bytes) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("DH");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bytes);
            publicKey = keyFactory.generatePublic(x509KeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
