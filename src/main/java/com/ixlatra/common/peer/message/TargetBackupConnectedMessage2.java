package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * This is formerly known as {@link com.ixlatra.common.peer.message.TargetBackupConnectedMessage}
 *
 * This message is sent from the TARGET of the backup peer connection
 * after a peer connection has been established.
 * <p>
 * This message indicates to the SOURCE of the backup peer connection to setup the backup session.
 *
 */
public class TargetBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage, IProtobufSerializable {

    private static final long serialVersionUID = 6441482053202886712L;

    /**
     * Both guids stay 0 after the no-argument constructor until a setter or fromProtobuf assigns
     * them.
     */
    private long sourceGuid;
    private long targetGuid;

    public TargetBackupConnectedMessage2() {
        super();
    }

    public TargetBackupConnectedMessage2(long sourceGuid, long targetGuid) {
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
        // Same number as serialVersionUID. It differs from the deprecated
        // TargetBackupConnectedMessage's id, so the two classes never share one.
        return 6441482053202886712l;
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        // Uses the deprecated class's label and omits both guids, so the two versions read alike
        // in logs.
        buffer.append("TargetBackupConnectedMessage[");
        buffer.append(", super=" + super.toString());
        buffer.append("]");

        return (buffer.toString());
    }

    /* ----------------------------------------------------------------------------------------
     * IProtobufSerializable
     * ---------------------------------------------------------------------------------------- */

    @Override
    public void fromProtobuf(Message buf) throws ProtoException {
        // The type check runs before the cast below. A null or foreign message therefore ends as
        // ProtoException, not ClassCastException.
        if (buf == null || !(buf instanceof CommonMessages.TargetBackupConnectedMessage2)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.TargetBackupConnectedMessage2 pbMsg = (CommonMessages.TargetBackupConnectedMessage2) buf;
        // A field absent from the message keeps the current value: 0 when new, or the earlier guid
        // when reused.
        if (pbMsg.hasSourceGuid()) {
            this.sourceGuid = pbMsg.getSourceGuid();
        }
        if (pbMsg.hasTargetGuid()) {
            this.targetGuid = pbMsg.getTargetGuid();
        }
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.TargetBackupConnectedMessage2.Builder msgBuilder = CommonMessages.TargetBackupConnectedMessage2.newBuilder();
        // Both fields are always set, zeros included, so has-checks on this output succeed.
        msgBuilder.setSourceGuid(this.sourceGuid);
        msgBuilder.setTargetGuid(this.targetGuid);

        assert (msgBuilder.isInitialized());

        return msgBuilder.build();
    }
}
