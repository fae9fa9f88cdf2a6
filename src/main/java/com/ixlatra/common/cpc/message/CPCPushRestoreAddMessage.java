/*
 * Response message holding one PushRestoreJob, set through the constructor or copied from another
 * instance by fromObject; it has no setter and no protobuf conversion.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.restore.PushRestoreJob;
import com.renrilin.messaging.IMessage;

public class CPCPushRestoreAddMessage extends CPCResponseMessage implements IMessage {

    private static final long serialVersionUID = -7562765308095001538L;

    private PushRestoreJob pushRestoreJob;

    public CPCPushRestoreAddMessage() {
    }

    public CPCPushRestoreAddMessage(PushRestoreJob pushRestoreJob) {
        this.pushRestoreJob = pushRestoreJob;
    }

    public PushRestoreJob getPushRestoreJob() {
        return pushRestoreJob;
    }

    /**
     * Copies the job reference after the superclass copies its part; any other argument type
     * throws ClassCastException.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCPushRestoreAddMessage m = (CPCPushRestoreAddMessage) o;
        this.pushRestoreJob = m.pushRestoreJob;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Prints only the job, leaving out the superclass remote id, session and errors.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName());
        buffer.append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append("pushRestoreJob=").append(pushRestoreJob);
        buffer.append(" ]");

        return buffer.toString();
    }
}
