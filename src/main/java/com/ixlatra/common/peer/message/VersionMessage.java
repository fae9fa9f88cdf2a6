/*
 * Carries a version number and a minimum version in two interchangeable encodings. One is a fixed
 * 16-byte form through toBytes and fromBytes; the other is a protobuf
 * CommonMessages.VersionMessage through toProtobuf and fromProtobuf. Both encodings hold the same
 * two longs, so either round trip restores the same two fields.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;

import java.nio.ByteBuffer;

/**
 * Extends the messaging Message type, which is why protobuf's Message has to be written with its
 * full name further down.
 */
public class VersionMessage extends Message implements ITargetMessage, ICPCMessage, IVersionMessage,
        IProtobufSerializable {

    private static final long serialVersionUID = 6256775352997739796L;

    private long version;
    private long minimumVersion;

    public VersionMessage() {
        super();
    }

    public VersionMessage(long version, long minimumVersion) {
        super();
        this.version = version;
        this.minimumVersion = minimumVersion;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public long getMinimumVersion() {
        return minimumVersion;
    }

    @Override
    public byte[] toBytes() {
        // Holds two 8-byte longs, big-endian by ByteBuffer default: version 5 and minimum 3 give
        // bytes 0-7 holding 5 and bytes 8-15 holding 3.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.putLong(version);
        buf.putLong(minimumVersion);
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads in the same order that toBytes writes. An array shorter than 16 bytes throws
        // BufferUnderflowException, and any bytes past the sixteenth are ignored.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        version = buf.getLong();
        minimumVersion = buf.getLong();
    }

    @Override
    public long getRemoteId() {
        return 6256775352997739796l;
    }

    /* ----------------------------------------------------------------------------------------
     * IProtobufSerializable
     * ---------------------------------------------------------------------------------------- */

    @Override
    public com.google.protobuf.Message toProtobuf() {
        CommonMessages.VersionMessage.Builder msg = CommonMessages.VersionMessage.newBuilder();
        msg.setVersion(this.version);
        msg.setMinimumVersion(this.minimumVersion);
        assert (msg.isInitialized());
        return msg.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message buf) throws ProtoException {
        // Null or any other protobuf type is rejected; a field missing from a valid message keeps
        // its current value, which is 0 on a new instance.
        if (buf == null || !(buf instanceof CommonMessages.VersionMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.VersionMessage msg = (CommonMessages.VersionMessage) buf;
        if (msg.hasVersion()) {
            this.version = msg.getVersion();
        }
        if (msg.hasMinimumVersion()) {
            this.minimumVersion = msg.getMinimumVersion();
        }
    }
}
