/*
 * String message carrying a source id as decimal text, with a long field set by the constructor
 * and restored by fromBytes.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;
import com.renrilin.utils.LangUtils;

public class GetSourceBackupStatsMessage extends StringMessage implements IServiceMessage {
    private static final long serialVersionUID = -5964835281393275793L;

    private long sourceId;

    public GetSourceBackupStatsMessage() {
    }

    public GetSourceBackupStatsMessage(long sourceId) {
        // For example, source id 7 is sent as the text "7", and fromBytes parses it back to 7.
        super("" + sourceId);
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // Without a value the id stays 0; text that is not a number makes new Long throw
        // NumberFormatException.
        if (LangUtils.hasValue(getValue())) {
            sourceId = new Long(getValue());
        }
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
