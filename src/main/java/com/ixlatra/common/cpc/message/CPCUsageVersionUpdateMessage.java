/*
 * Request message carrying a source guid, a target guid and a MountVersionTx, usually filled from
 * a TargetComputerUsage; setters and fromObject can replace each field, and toString prints all
 * three.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;

public class CPCUsageVersionUpdateMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 2866043416610043214L;

    private long sourceGuid;
    private long targetGuid;
    private MountVersionTx mountVersionTx;

    public CPCUsageVersionUpdateMessage() {
    }

    /**
     * The usage must not be null. Its MountVersionTx is stored by reference, so later changes to
     * that object show through this message.
     */
    public CPCUsageVersionUpdateMessage(TargetComputerUsage usage) {
        this.sourceGuid = usage.getSourceGuid();
        this.targetGuid = usage.getTargetGuid();
        this.mountVersionTx = usage.getMountVersionTx();
    }

    @Override
    public void fromObject(Object o) {
        // The MountVersionTx reference is shared, not copied, so both messages then point to one
        // object; the guids are plain long copies.
        CPCUsageVersionUpdateMessage msg = (CPCUsageVersionUpdateMessage) o;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;
        this.mountVersionTx = msg.mountVersionTx;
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

    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return "CPCUsageVersionUpdateMessage [sourceGuid=" + this.sourceGuid + ", targetGuid=" + this.targetGuid + ", mountVersionTx=" + this.mountVersionTx + "]";
    }
}
