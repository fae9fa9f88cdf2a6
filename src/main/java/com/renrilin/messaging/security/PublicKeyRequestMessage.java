/*
 * Requests the peer's public key, sending a single protocol number as a two-byte payload.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public class PublicKeyRequestMessage extends Message implements IPriorityMessage {

    private static final long serialVersionUID = -8160946765305031783L;

    private short protocol;

    public PublicKeyRequestMessage() {
    }

    public PublicKeyRequestMessage(short protocol) {
        this.protocol = protocol;
    }

    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(2);
        // ByteBuffer is big-endian by default, so protocol 1 becomes the bytes 0x00 0x01.
        buf.putShort(protocol); // 2 bytes
        return buf.array();
    }

    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        // protocol
        protocol = buf.getShort(); // 2 bytes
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
