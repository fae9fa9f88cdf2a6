/*
 * Success message with the same fields as the advertise message it extends. It is told apart on
 * the wire by its own remote id and by its own protobuf type, which nests the advertise protobuf.
 */
package com.ixlatra.common.net;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;

/**
 * The ConnectionDiscoverySuccessMessage adds nothing to its super class
 * ConnectionDiscoveryAdvertiseMessage...
 * But it does make an encoded byte stream over the wire unique to this message type.
 */
public final class ConnectionDiscoverySuccessMessage extends ConnectionDiscoveryAdvertiseMessage {

    private static final long serialVersionUID = 5837379679682888562L;

    public ConnectionDiscoverySuccessMessage() {
    }

    /**
     * Messages built here always have testId 0; only the port and type are set.
     */
    public ConnectionDiscoverySuccessMessage(int externalPort, ConnectionDiscoveryType type) {
        super(0, externalPort, type);
    }

    /**
     * Returns this class's serialVersionUID, a value different from the one
     * ConnectionDiscoveryValidateMessage returns.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public com.google.protobuf.Message toProtobuf() {
        final CommonMessages.ConnectionDiscoverySuccessMessage.Builder builder = CommonMessages.ConnectionDiscoverySuccessMessage.newBuilder();

        // The parent's protobuf must be a CommonMessages.ConnectionDiscoveryAdvertiseMessage for
        // this cast to succeed; it is nested whole as a sub-message.
        builder.setConnectionDiscoveryAdvertiseMessage((CommonMessages.ConnectionDiscoveryAdvertiseMessage) super.toProtobuf());

        assert builder.isInitialized() : builder.toString();
        return builder.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // Null or any other protobuf type is rejected with ProtoException.
        if (message == null || !(message instanceof CommonMessages.ConnectionDiscoverySuccessMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        }

        final CommonMessages.ConnectionDiscoverySuccessMessage incomingMessage = (CommonMessages.ConnectionDiscoverySuccessMessage) message;
        // If the nested advertise message is absent, the inherited fields keep their current
        // values.
        if (incomingMessage.hasConnectionDiscoveryAdvertiseMessage()) {
            super.fromProtobuf(incomingMessage.getConnectionDiscoveryAdvertiseMessage());
        }
    }

}
