/*
 * Carries two byte arrays in one payload: a package encrypted with a public key and an encrypted
 * handshake hash. Each array is written as a four-byte big-endian length followed by its bytes,
 * and fromBytes reads them back in the same order, checking each length before copying.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public class SecurityProviderInitialized256Message extends Message implements
        IPriorityMessage {

    private static final long serialVersionUID = -7236314829915754999L;

    private byte[] publicKeyEncryptedPackage;
    private byte[] symetricEncryptedHandshakeHash;

    public SecurityProviderInitialized256Message() {
    }

    public SecurityProviderInitialized256Message(byte[] publicKeyEncryptedPackage, byte[] symetricEncryptedHandshakeHash) {
        this.publicKeyEncryptedPackage = publicKeyEncryptedPackage;
        this.symetricEncryptedHandshakeHash = symetricEncryptedHandshakeHash;
    }
    
    public byte[] getPublicKeyEncryptedPackage() {
        return publicKeyEncryptedPackage;
    }
    
    public byte[] getSymetricEncryptedHandshakeHash() {
        return symetricEncryptedHandshakeHash;
    }

    public byte[] toBytes() {
        int pbLen = publicKeyEncryptedPackage.length;
        int symLen = symetricEncryptedHandshakeHash.length;
        // For a 3-byte package and a 2-byte hash, this allocates 4+3+4+2 = 13 bytes: 00 00 00 03,
        // the package, 00 00 00 02, then the hash.
        ByteBuffer buf = ByteBuffer.allocate(4 + pbLen + 4 + symLen);
        buf.putInt(pbLen);
        buf.put(publicKeyEncryptedPackage);
        buf.putInt(symLen);
        buf.put(symetricEncryptedHandshakeHash);
        return buf.array();
    }

    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        
        int pbLen = buf.getInt();
        // Rejects negative or oversized lengths before allocating. Fewer than four bytes for
        // either length prefix still throws BufferUnderflowException from getInt, and any bytes
        // after the hash are ignored.
        if (pbLen < 0 || pbLen > buf.remaining()) {
            throw new IllegalArgumentException("Invalid public key package length: " + pbLen);
        }
        publicKeyEncryptedPackage = new byte[pbLen];
        buf.get(publicKeyEncryptedPackage);
        
        int symLen = buf.getInt();
        if (symLen < 0 || symLen > buf.remaining()) {
            throw new IllegalArgumentException("Invalid handshake hash length: " + symLen);
        }
        symetricEncryptedHandshakeHash = new byte[symLen];
        buf.get(symetricEncryptedHandshakeHash);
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
