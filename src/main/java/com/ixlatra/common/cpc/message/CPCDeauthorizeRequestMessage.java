/*
 * Carries an optional new GUID and a deactivate flag, and can be copied by fromObject or converted
 * to and from protobuf. toProtobuf always writes the flag but writes the GUID only when it is
 * non-null. fromProtobuf reads each field only when the incoming message has it, so absent fields
 * leave the current values in place. A round trip therefore keeps a null GUID null and a GUID of 7
 * as 7.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCDeauthorizeRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

	private static final long serialVersionUID = -7836824256260915947L;

    /**
     * Boxed so that null can mean no GUID, which is sent by leaving the protobuf field unset.
     */
    private Long newGuid;
    private boolean deactivate;

    public CPCDeauthorizeRequestMessage() {
        super();
    }

    public CPCDeauthorizeRequestMessage(Long newGuid, boolean deactivate) {
		super();
		this.newGuid = newGuid;
		this.deactivate = deactivate;
	}

	public void setNewGuid(Long newGuid) {
        this.newGuid = newGuid;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    public void setDeactivate(boolean deactivate) {
        this.deactivate = deactivate;
    }

    public boolean isDeactivate() {
        return deactivate;
    }

    @Override
    public void fromObject(Object o) {
        // Only the two fields declared here are copied; any other argument type throws
        // ClassCastException.
        CPCDeauthorizeRequestMessage msg = (CPCDeauthorizeRequestMessage) o;

        newGuid = msg.newGuid;
        deactivate = msg.deactivate;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(", newGuid=").append(newGuid);
        buffer.append(", deactivate=").append(deactivate);
        buffer.append(" ]");

        return buffer.toString();
    }


    // implement IProtobufSerializable

    /**
     * Converts this message into an unserialized protobuf.Message
     */
    public Message toProtobuf() {
        // Create a new protobuf object
        CommonMessages.CPCDeauthorizeRequestMessage.Builder builder = CommonMessages.CPCDeauthorizeRequestMessage.newBuilder();

        builder.setDeactivate(deactivate);
        if (newGuid != null)
            builder.setNewGuid(newGuid);

        // Just to be safe
        assert( builder.isInitialized() );

        // The assert runs only when assertions are enabled; build() itself throws if required
        // fields are missing.
        return builder.build();
    }

    /**
     * Populates this message from the protobuf.Message
     *
     * @param message
     *            A protobuf.Message
     * @throws ProtoException
     */
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and any other protobuf type with a ProtoException before the cast below.
        if (message == null || !(message instanceof CommonMessages.CPCDeauthorizeRequestMessage))
            throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");

        CommonMessages.CPCDeauthorizeRequestMessage incomingRequest = (CommonMessages.CPCDeauthorizeRequestMessage) message;
        // On a fresh instance a missing GUID stays null; on a reused instance it keeps the earlier
        // value.
        if (incomingRequest.hasNewGuid())
            newGuid = new Long(incomingRequest.getNewGuid());

        if (incomingRequest.hasDeactivate())
            deactivate = incomingRequest.getDeactivate();
    }
}
