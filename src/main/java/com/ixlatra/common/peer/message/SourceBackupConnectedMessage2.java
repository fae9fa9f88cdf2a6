/*
 * Carries the source and target guids of a backup peer connection as a peer message that can also
 * be converted to and from a protobuf CommonMessages.SourceBackupConnectedMessage2. The guids are
 * set through the two-argument constructor or the setters. toProtobuf writes both guids
 * unconditionally, and fromProtobuf reads each one back only when it is present in the incoming
 * message. Byte serialization and the text form are delegated to PeerMessage.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * This is formerly known as {@link com.ixlatra.common.peer.message.SourceBackupConnectedMessage}
 *
 * This message is sent from the SOURCE of the backup peer connection
 * after a peer connection has been established.
 * <p>
 * This message indicates to the TARGET of the backup peer connection to setup the backup session.
 *
 */
public class SourceBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage, ICPCMessage,
        IPeerMessage, IProtobufSerializable {

    private static final long serialVersionUID = 507268613121238178L;

    private long sourceGuid;
    private long targetGuid;

    /**
     * The no-argument constructor leaves both guids at 0 until fromProtobuf or the setters fill
     * them.
     */
    public SourceBackupConnectedMessage2() {
        super();
    }

    public SourceBackupConnectedMessage2(long sourceGuid, long targetGuid) {
        super();
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    /**
     * @return the sourceGuid
     */
    public long getSourceGuid() {
        return sourceGuid;
    }

    /**
     * @param sourceGuid the sourceGuid to set
     */
    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    /**
     * @return the targetGuid
     */
    public long getTargetGuid() {
        return targetGuid;
    }

    /**
     * @param targetGuid the targetGuid to set
     */
    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    @Override
    public long getRemoteId() {
        // Returns the same number as serialVersionUID above.
        return 507268613121238178l;
    }

    @Override
    public byte[] toBytes() {
        // Delegates unchanged to PeerMessage; the guids are written explicitly only by toProtobuf.
        return super.toBytes();
    }

    @Override
    public String toString() {
        // Only the superclass text is included, so the two guid fields do not appear in this
        // string.
        StringBuffer buffer = new StringBuffer();
        buffer.append("SourceBackupConnectedMessage[");
        buffer.append(", super=" + super.toString());
        buffer.append("]");
        return (buffer.toString());
    }

    /* ----------------------------------------------------------------------------------------
     * IProtobufSerializable
     * ---------------------------------------------------------------------------------------- */

    @Override
    public void fromProtobuf(Message buf) throws ProtoException {
        // A null or wrongly typed message fails with ProtoException before any field is touched,
        // so a rejected call leaves this object unchanged.
        if (buf == null || !(buf instanceof CommonMessages.SourceBackupConnectedMessage2)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.SourceBackupConnectedMessage2 pbMsg = (CommonMessages.SourceBackupConnectedMessage2) buf;
        // An absent field keeps its current value: on a fresh instance, a message carrying only
        // targetGuid 7 yields sourceGuid 0 and targetGuid 7.
        if (pbMsg.hasSourceGuid()) {
            this.sourceGuid = pbMsg.getSourceGuid();
        }
        if (pbMsg.hasTargetGuid()) {
            this.targetGuid = pbMsg.getTargetGuid();
        }
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.SourceBackupConnectedMessage2.Builder msgBuilder = CommonMessages.SourceBackupConnectedMessage2.newBuilder();
        msgBuilder.setSourceGuid(this.sourceGuid);
        msgBuilder.setTargetGuid(this.targetGuid);

        // Runs only when assertions are enabled with -ea; both fields are always set just above,
        // so build() is reached either way.
        assert (msgBuilder.isInitialized());

        return msgBuilder.build();
    }
}
