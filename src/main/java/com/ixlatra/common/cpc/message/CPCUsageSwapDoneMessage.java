/*
 * Request message carrying three guids: a source, a target and a previous target. They can be set
 * through the constructor or through individual setters; fromObject copies all three from another
 * instance, and toString prints them.
 */
package com.ixlatra.common.cpc.message;

/**
 * Tells the receiver that the usage swap is complete.
 */
public class CPCUsageSwapDoneMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -595600597041955904L;

    private long sourceGuid;
    private long targetGuid;
    private long prevTargetGuid;

    public CPCUsageSwapDoneMessage() {
    }

    public CPCUsageSwapDoneMessage(long sourceGuid, long targetGuid, long prevTargetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.prevTargetGuid = prevTargetGuid;
    }

    @Override
    public void fromObject(Object o) {
        // Any argument that is not a CPCUsageSwapDoneMessage throws ClassCastException; a null
        // argument passes the cast and then throws NullPointerException when its fields are read.
        CPCUsageSwapDoneMessage msg = (CPCUsageSwapDoneMessage) o;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;
        this.prevTargetGuid = msg.prevTargetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getPrevTargetGuid() {
        return prevTargetGuid;
    }

    public void setPrevTargetGuid(long prevTargetGuid) {
        this.prevTargetGuid = prevTargetGuid;
    }

    /**
     * The remote id is this class's serialVersionUID, so changing that constant also changes the
     * id this message reports.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return "CPCUsageSwapDoneMessage [sourceGuid=" + this.sourceGuid + ", targetGuid=" + this.targetGuid + ", prevTargetGuid=" + this.prevTargetGuid + "]";
    }
}
