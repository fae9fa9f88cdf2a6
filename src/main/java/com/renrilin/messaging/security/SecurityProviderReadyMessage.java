/*
 * Announces a protocol version, a symmetric algorithm id and a 32-byte random value in a fixed
 * 34-byte payload: one byte each for version and algorithm, then the random.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public class SecurityProviderReadyMessage extends Message implements
        IPriorityMessage {

    private static final long serialVersionUID = 1198185977181288098L;
    
    private byte protocolVersion;
    private byte symmetricAlgorithmId;
    private byte[] serverRandom;

    public SecurityProviderReadyMessage() {
    }

    public SecurityProviderReadyMessage(byte protocolVersion, byte symmetricAlgorithmId, byte[] serverRandom) {
        this.protocolVersion = protocolVersion;
        this.symmetricAlgorithmId = symmetricAlgorithmId;
        this.serverRandom = serverRandom;
    }
    
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public byte getSymmetricAlgorithmId() {
        return symmetricAlgorithmId;
    }

    public byte[] getServerRandom() {
        return serverRandom;
    }

    public byte[] toBytes() {
        // The buffer is fixed at 34 bytes. A random longer than 32 bytes throws
        // BufferOverflowException, a shorter one leaves trailing zero bytes, and null throws
        // NullPointerException.
        ByteBuffer buf = ByteBuffer.allocate(1 + 1 + 32);
        buf.put(protocolVersion);
        buf.put(symmetricAlgorithmId);
        buf.put(serverRandom);
        return buf.array();
    }

    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        
        protocolVersion = buf.get();
        symmetricAlgorithmId = buf.get();
        // Always reads exactly 32 random bytes; input shorter than 34 bytes throws
        // BufferUnderflowException, and anything beyond is ignored.
        serverRandom = new byte[32];
        buf.get(serverRandom);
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
