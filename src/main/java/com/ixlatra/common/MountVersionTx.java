/*
 * Holds a mutable triple of nullable values (fcu version, mount point id, mount version), orders
 * instances and converts them to and from a CommonMessages.MountVersionTx protobuf. compareTo
 * orders by fcuVersion, then mountVersion, but only when both sides pass hasValues. toProtobuf
 * writes only non-null fields, and fromProtobuf overwrites only fields present in the message.
 */
package com.ixlatra.common;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;

public class MountVersionTx implements Comparable<MountVersionTx>, Serializable {

    private static final long serialVersionUID = -290538545201743396L;

    private Long fcuVersion;
    private Integer mountPointId;
    private Integer mountVersion;

    /**
     * Leaves all three fields null, so hasValues stays false until every field is set through
     * setters or fromProtobuf.
     */
    public MountVersionTx() {

    }

    public MountVersionTx(final Long fcuVersion, final Integer mountPointId, final Integer mountVersion) {
        this.fcuVersion = fcuVersion;
        this.mountPointId = mountPointId;
        this.mountVersion = mountVersion;
    }

    public Long getFcuVersion() {
        return this.fcuVersion;
    }

    public void setFcuVersion(Long fcuVersion) {
        this.fcuVersion = fcuVersion;
    }

    public Integer getMountPointId() {
        return this.mountPointId;
    }

    public void setMountPointId(Integer mountPointId) {
        this.mountPointId = mountPointId;
    }

    public Integer getMountVersion() {
        return this.mountVersion;
    }

    public void setMountVersion(Integer mountVersion) {
        this.mountVersion = mountVersion;
    }

    /**
     * compareTo relies on this check to decide whether it can compare values at all.
     */
    public boolean hasValues() {
        return this.fcuVersion != null && this.mountPointId != null && this.mountVersion != null;
    }

    @Override
    public int compareTo(MountVersionTx other) {
        // An incomplete side compares as equal to anything: (5,1,null) against (9,2,3) gives 0. A
        // null other throws NullPointerException.
        if (!this.hasValues() || !other.hasValues()) {
            return 0;
        } else {
            Long myFcuVersion = this.getFcuVersion();
            Long otherFcuVersion = other.getFcuVersion();
            int fcuVersionCompare = myFcuVersion.compareTo(otherFcuVersion);
            if (fcuVersionCompare != 0) {
                return fcuVersionCompare;
            } else {
                Integer myMountVersion = this.getMountVersion();
                Integer otherMountVersion = other.getMountVersion();
                return myMountVersion.compareTo(otherMountVersion);
            }
        }
    }

    @Override
    public String toString() {
        return "MountVersionTx [fcuVersion=" + this.fcuVersion + ", mountPointId=" + this.mountPointId + ", mountVersion=" +
                        this.mountVersion + "]";
    }

    //-----Protocol buffers

    public Message toProtobuf() {
        final CommonMessages.MountVersionTx.Builder builder = CommonMessages.MountVersionTx.newBuilder();
        if (this.fcuVersion != null) {
            builder.setFcuVersion(this.fcuVersion);
        }
        if (this.mountPointId != null) {
            builder.setMountPointId(this.mountPointId);
        }
        if (this.mountVersion != null) {
            builder.setMountVersion(this.mountVersion);
        }
        // This check runs only when assertions are enabled.
        assert (builder.isInitialized());
        return builder.build();
    }

    public void fromProtobuf(Message message) throws ProtoException {
        // A null message or another message type fails here, before any field changes.
        if ((message == null) || !(message instanceof CommonMessages.MountVersionTx)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() +
                            ". The incoming protobuf message is invalid.");
        }
        final CommonMessages.MountVersionTx msg = (CommonMessages.MountVersionTx)message;
        // Fields missing from the message keep their current values rather than being cleared to
        // null.
        if (msg.hasFcuVersion()) {
            this.fcuVersion = msg.getFcuVersion();
        }
        if (msg.hasMountPointId()) {
            this.mountPointId = msg.getMountPointId();
        }
        if (msg.hasMountVersion()) {
            this.mountVersion = msg.getMountVersion();
        }
    }

}
