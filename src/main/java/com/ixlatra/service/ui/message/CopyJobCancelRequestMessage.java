/*
 * Cancel request whose only payload is the copy job's id, held as a long value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

public class CopyJobCancelRequestMessage extends LongMessage implements IServiceMessage {

    private static final long serialVersionUID = -8983470553037623713L;

    public CopyJobCancelRequestMessage() {
        // default ctor for incoming msg
    }

    public CopyJobCancelRequestMessage(final long jobId) {
        super(jobId);
    }

    @Override
    public long getRemoteId() {
        return -8983470553037623713L;
    }

}
