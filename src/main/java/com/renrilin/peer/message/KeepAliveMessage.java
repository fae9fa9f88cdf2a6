/*
 * Discardable keep-alive message carrying one counter, with two encodings. The raw 8-byte form
 * goes through toBytes and fromBytes, and the PeerMessages.KeepAliveMessage protobuf goes through
 * toProtobuf and fromProtobuf. Both paths read and write the same counter field, which starts at
 * 0.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class KeepAliveMessage extends PeerMessage implements IDiscardableMessage, IProtobufSerializable {

    private static final long serialVersionUID = 4342302263113621836L;

    private long counter = 0;

    public KeepAliveMessage() {
        super();
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads the first 8 bytes as a big-endian long. Extra bytes are ignored; fewer than 8
        // raise an IOException that is swallowed, leaving counter unchanged.
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            counter = dis.readLong();
        } catch (IOException e) {
        }
    }

    @Override
    public byte[] toBytes() {
        // Writes the counter as 8 big-endian bytes; for example, counter 1 becomes seven zero
        // bytes followed by 0x01.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong(this.getCounter());
            dos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf() {
        PeerMessages.KeepAliveMessage.Builder builder = PeerMessages.KeepAliveMessage.newBuilder();
        builder.setCounter(this.getCounter());
        // With assertions enabled, checks that required fields are set before building.
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Validate the protobuf.
        if (message == null || !(message instanceof PeerMessages.KeepAliveMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }

        PeerMessages.KeepAliveMessage incoming = (PeerMessages.KeepAliveMessage) message;
        // An absent counter leaves the current value, which is 0 on a fresh instance.
        if (incoming.hasCounter()) {
            this.setCounter(incoming.getCounter());
        }

    }
}
