/*
 * Holds a user home path in a CPC response message and converts it to and from a
 * UserHomeSetRequest protobuf. fromObject copies the path from another instance after the
 * superclass has copied its own state. The serial version UID also serves as the remote id.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.ProtoException;
import com.renrilin.protos.shared.UserHomeMessages;
import com.google.protobuf.Message;

public class CPCAgentUserHomeSetMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 2451745732914480438L;

    private String userHomePath;

    public CPCAgentUserHomeSetMessage() {
    }

    public CPCAgentUserHomeSetMessage( String userHomePath ) {
        this.userHomePath = userHomePath;
    }

    public String getUserHomePath() {
        return this.userHomePath;
    }

    @Override
    public void fromObject( Object obj ) {
        super.fromObject( obj );
        // The cast fails with ClassCastException if obj is not this message type.
        final CPCAgentUserHomeSetMessage that = (CPCAgentUserHomeSetMessage) obj;
        this.userHomePath = that.getUserHomePath();
    }

    @Override
    public long getRemoteId() {
        // Changing serialVersionUID also changes the remote id this message reports.
        return CPCAgentUserHomeSetMessage.serialVersionUID;
    }

    // IProtobufSerializable Interface

    @Override
    public Message toProtobuf() {
        final UserHomeMessages.UserHomeSetRequest.Builder builder = UserHomeMessages.UserHomeSetRequest.newBuilder();
        // Generated protobuf setters reject null, so the path must be set first, for example
        // through the one-argument constructor.
        builder.setUserHomePath( this.userHomePath );
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf( Message message ) throws ProtoException {
        // Check for valid message
        if (null == message || !(message instanceof UserHomeMessages.UserHomeSetRequest)) {
            throw new ProtoException( "Could not deserialize " + getClass().getCanonicalName() + " . The incoming protobuf message is invalid." );
        }

        final UserHomeMessages.UserHomeSetRequest userHomeSetRequest = (UserHomeMessages.UserHomeSetRequest) message;

        // If the field is absent, the current path is kept rather than cleared.
        if (userHomeSetRequest.hasUserHomePath()) {
            this.userHomePath = userHomeSetRequest.getUserHomePath();
        }
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append( getClass().getSimpleName() ).append( "@" ).append( hashCode() ).append( "[ " );
        buf.append( "userHomePath=" ).append( this.userHomePath );
        buf.append( " ]" );
        return buf.toString();
    }

}
