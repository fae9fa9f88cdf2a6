/*
 * Requests a copy job in one of two exclusive ways: by an existing job id, or by a source and
 * target guid pair. Each setter clears the fields of the other way. fromObject copies all three
 * fields from a received instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class CopyJobRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3816324463961265348L;

    /**
     * These fields are boxed so that null can mark whichever way is not in use.
     */
    private Long jobId;
    private Long sourceGuid;
    private Long targetGuid;

    public CopyJobRequestMessage() {
    }

    @Override
    public void fromObject(final Object o) {
        final CopyJobRequestMessage msg = (CopyJobRequestMessage) o;
        this.jobId = msg.jobId;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;
    }

    public Long getJobId() {
        return this.jobId;
    }

    public void setJobId(final long sourceGuid) {
        this.jobId = sourceGuid;
        this.sourceGuid = null;
        this.targetGuid = null;
    }

    @Override
    public long getRemoteId() {
        return 3816324463961265348L;
    }

    public Long getSourceGuid() {
        return this.sourceGuid;
    }

    public Long getTargetGuid() {
        return this.targetGuid;
    }

    /**
     * Example: setJobId(3) followed by setSource(5, 9) leaves jobId null, sourceGuid 5 and
     * targetGuid 9.
     */
    public void setSource(final long sourceGuid, final long targetGuid) {
        this.jobId = null;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

}
